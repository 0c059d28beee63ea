/*
 * Abstract frame-layout view that loads an ad on request and reports the load result and user
 * clicks through its two callback interfaces.
 */
package com.qihoo.safe.common.lockscreen.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

public abstract class AdView extends FrameLayout {

    public AdView(@NonNull Context context) {
        super(context);
    }

    public abstract void loadAd(boolean force, AdLoadCallback callback);

    public abstract void setAdClickListener(AdClickListener listener);

    public interface AdLoadCallback {
        void onAdLoaded(boolean success);
    }

    public interface AdClickListener {
        void onAdClicked();
    }
}
