// Stand-in for AdMob's banner view com.google.android.gms.ads.AdView (ad service, not rebuilt):
// loadAd(request) fills it with a plain placeholder and reports loaded; destroy() destroys it.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize adSize;
    private AdListener listener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * This ignores the request and fetches nothing: a main-thread post adds a placeholder sized as
     * dp times density. Where AdMob throws for an unset unit or size, this reports
     * ERROR_CODE_INVALID_REQUEST instead.
     */
    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null) {
                    return;
                }
                if (TextUtils.isEmpty(adUnitId) || adSize == null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    return;
                }
                removeAllViews();
                TextView placeholder = new TextView(getContext());
                placeholder.setText("Ad");
                placeholder.setGravity(Gravity.CENTER);
                placeholder.setTextColor(Color.WHITE);
                placeholder.setBackgroundColor(Color.rgb(0x3F, 0x51, 0xB5));
                placeholder.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(android.view.View view) {
                        // A click only reports opened, then closed, and nothing leaves the app.
                        if (listener != null) {
                            listener.onAdOpened();
                            listener.onAdClosed();
                        }
                    }
                });
                float density = getResources().getDisplayMetrics().density;
                addView(placeholder, new LayoutParams((int) (adSize.getWidth() * density),
                        (int) (adSize.getHeight() * density), Gravity.CENTER));
                listener.onAdLoaded();
            }
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        removeAllViews();
    }
}
