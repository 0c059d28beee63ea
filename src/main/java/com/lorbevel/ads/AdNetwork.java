/*
 * Defines the ad network contract: a type from a fixed list, and the callbacks a placement uses to
 * report load results.
 */
package com.lorbevel.ads;

public interface AdNetwork {

    enum AdNetworkType {
        AdMob("AdMob"),
        MoPub("MoPub"),
        AudienceNetwork("AudienceNetwork"),
        MobPower("MobPower"),
        AceKoala("AceKoala");

        /**
         * The label is what toString returns and what AdManager.filterEnabled matches against.
         */
        private String label;

        AdNetworkType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }

    }

    interface AdListener {
        void onAdLoaded(AdContent adContent);
        void onAdClicked();
        void onAdFailedToLoad();
    }

    AdNetworkType getType();

}
