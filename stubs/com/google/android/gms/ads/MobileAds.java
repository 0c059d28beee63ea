// Stand-in for AdMob's com.google.android.gms.ads.MobileAds (ad service, not rebuilt): nothing to start here.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
    }
}
