/*
 * Adapts Google Mobile Ads banners to the library's placement model. The network is initialized
 * once with an app id and then creates one AdMobPlacement per config. Each placement builds a
 * fresh AdView on every load. It turns the view's callbacks into the library's AdListener calls
 * and hands the view back as AdContent.
 */
package com.lorbevel.ads;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.HashMap;
import java.util.Map;

class AdMobNetwork implements PlacementNetwork {

    private String appId;
    private Context context;

    private static Map<String, Object> extras = new HashMap<>();

    AdMobNetwork(String appId) {
        this.appId = appId;
    }

    @Override
    public Placement createPlacement(Placement.Config config) {
        return new AdMobPlacement(context, config);
    }

    /**
     * Must run before createPlacement, because placements take the context stored here. The
     * application context is kept, so later placements hold no reference to whichever activity
     * called init.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        MobileAds.initialize(this.context, appId);
    }

    @Override
    public String toString() {
        // Gives, for example, AdNetworkAdMob, as used in log messages.
        return "AdNetwork" + getType().toString();
    }

    @Override
    public AdNetworkType getType() {
        return AdNetworkType.AdMob;
    }

    private static class AdMobPlacement implements Placement {

        private String placementId;
        private Config config;
        private AdView adView;
        private Context context;

        AdMobPlacement(Context context, Placement.Config config) {
            this.context = context;
            this.config = config;
            this.placementId = config.placementId;
        }

        @Override
        public void load(final AdListener listener) {

            // Any earlier view gets destroy() before it is replaced.
            if (adView != null) { adView.destroy(); }

            adView = new AdView(context);

            adView.setAdUnitId(placementId);
            // Width and height come straight from the config and are read by AdSize as
            // density-independent pixels.
            adView.setAdSize(new com.google.android.gms.ads.AdSize(config.width, config.height));
            adView.setAdListener(new com.lorbevel.ads.AdListener() {

                @Override
                public void onAdLoaded() {
                    Logger.debug("AdMobPlacement", "AdMob onAdLoaded");
                    // getView reads the adView field when it is called, so it returns the view
                    // made by the most recent load.
                    if (listener != null) { listener.onAdLoaded(new AdContent() {
                        @Override
                        public View getView() { return adView; }
                    });}
                }

                @Override
                public void onAdOpened() {
                    // An opened ad is reported as a click, since the library listener has no
                    // separate open callback.
                    super.onAdOpened();
                    if (listener != null) { listener.onAdClicked();}
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    Logger.debug("AdMobPlacement", "AdMob onAdFailedToLoad %d", i);
                    // The error code is only logged; the listener learns only that loading failed.
                    if (listener != null) { listener.onAdFailedToLoad();}
                }
            });

            adView.loadAd(buildRequest());
        }

        private AdRequest buildRequest() {
            return new AdRequest.Builder().build();
        }

        @Override
        public String toString() {
            return "AdPlacement" + config.type.toString();
        }
    }

}
