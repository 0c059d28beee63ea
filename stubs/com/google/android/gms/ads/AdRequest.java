// Stand-in for AdMob's com.google.android.gms.ads.AdRequest (ad service, not rebuilt): an empty request.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
