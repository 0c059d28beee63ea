/*
 * Defines an ad slot that loads through a listener, plus the serializable builder and per-network
 * config that describe it.
 */
package com.lorbevel.ads;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public interface Placement {

    /**
     * Serializable so LoopAdsActivity can receive it as an intent extra.
     */
    class Builder implements Serializable {
        /**
         * Config order sets the order in which networks are tried.
         */
        List<Placement.Config> configs = new ArrayList<>();
        boolean loop;
        public Builder setLoop(boolean val) { loop = val; return this; }
        public Builder addConfig(Placement.Config config) { configs.add(config); return this; }
        public Placement build() { return new CompositePlacement(this); }
    }

    class Config implements Serializable {
        public String placementId;
        public AdNetwork.AdNetworkType type;
        public int width;
        public int height;
    }

    void load(AdNetwork.AdListener listener);
}
