/*
 * Keeps the process-wide list of ad networks that placements draw from, as a single enum instance.
 * Callers chain setContext first and then addNetwork for each app id, because addNetwork
 * initializes the network with the stored context. setDebug switches the shared Logger on or off.
 */
package com.lorbevel.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public enum AdManager {
    INSTANCE;

    private static final String tag = AdManager.class.getSimpleName();

    private Context context;
    private List<AdNetwork> networks = new ArrayList<>();
    private HashSet<String> enabledNetworks = new HashSet<>();

    /**
     * An empty set keeps every network. Otherwise only networks whose type label, such as AdMob,
     * is in the set remain.
     */
    public void filterEnabled() {
        Logger.info(tag, "enabled ad networks %s", enabledNetworks);
        if (!enabledNetworks.isEmpty()) {
            List<AdNetwork> enabled = new ArrayList<>();
            for (AdNetwork n : networks) {
                if (enabledNetworks.contains(n.getType().toString())) { enabled.add(n); }
            }
            networks = enabled;
        }
    }

    public AdManager setContext(Context context) {
        this.context = context ;
        return this;
    }

    public AdManager addNetwork(String remoteAppId) {
        AdMobNetwork network = new AdMobNetwork(remoteAppId);
        network.init(context) ;
        networks.add(network) ;
        return this;
    }

    public AdManager setDebug(boolean debug) {
        Logger.enabled = debug;
        return this;
    }

    Context getContext() {
        return context;
    }

    /**
     * Returns a copy, so callers iterating it are unaffected by a later addNetwork or
     * filterEnabled.
     */
    List<AdNetwork> getNetworks() {
        return new ArrayList<>(networks);
    }
}
