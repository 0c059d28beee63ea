/*
 * Combines several single-network placements into one and tries them in the builder's config order
 * until one loads. The constructor resolves each config to a placement from the first registered
 * placement-capable network of the same type. load then walks those placements through a shared
 * iterator and moves on after each failure. In loop mode no placements are built, and load starts
 * LoopAdsActivity with the builder instead.
 */
package com.lorbevel.ads;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class CompositePlacement implements Placement {

    private Placement.Builder builder;
    private List<Placement> placements = new ArrayList<>();

    CompositePlacement(Placement.Builder builder) {
        this.builder = builder;

        // For example, configs for AdMob and then MoPub, with only an AdMob network registered,
        // give a single placement, and the MoPub config is skipped.
        for (Placement.Config c : builder.configs) {
            // In loop mode LoopAdsActivity builds its own instance from the builder with loop
            // turned off, so nothing is created here.
            if (builder.loop) { continue; }
            for (AdNetwork n : AdManager.INSTANCE.getNetworks()) {
                if (n.getType() == c.type) {
                    if (n instanceof PlacementNetwork) {
                        try {
                            placements.add(((PlacementNetwork) n).createPlacement(c));
                            Logger.debug("AdPlacement", "%s adNetwork %s has been added to placement", this, n);
                        } catch (Exception e) {
                            Logger.error("AdPlacement", "create placement failed for %s", c.type);
                        }
                        // Stops at the first matching network even when creation threw, so one
                        // config yields at most one placement.
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void load(AdNetwork.AdListener listener) {
        if (builder.loop) {
            Context context = AdManager.INSTANCE.getContext();
            Intent intent = new Intent(context, LoopAdsActivity.class);
            intent.putExtra("builder", builder);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        }
        // Each load gets a fresh iterator, so every call starts again from the first config.
        Iterator<Placement> iterator = placements.iterator();
        if (!iterator.hasNext()) {
            listener.onAdFailedToLoad();
            return;
        }
        loadNext(iterator, listener);
    }

    private void loadNext(final Iterator<Placement> iterator, @NonNull final AdNetwork.AdListener listener) {

        if (!iterator.hasNext()) { return;}
        final Placement placement = iterator.next();

        Logger.verbose("AdPlacement", "%s start loading ad from placement %s", this, placement);
        placement.load(new AdNetwork.AdListener() {
            @Override
            public void onAdFailedToLoad() {
                Logger.verbose("AdPlacement", "%s onAdFailedToLoad for placement %s", CompositePlacement.this, placement);
                // The outer listener hears of a failure only after the last placement has failed.
                // A load or click from any placement passes straight through.
                if (iterator.hasNext()) {
                    Logger.debug("AdPlacement", "%s onAdFailedToLoad trying to load next", CompositePlacement.this);
                    loadNext(iterator, listener);
                } else {
                    if (listener != null) { listener.onAdFailedToLoad(); }
                }
            }

            @Override
            public void onAdLoaded(AdContent adContent) {
                Logger.verbose("AdPlacement", "%s onAdLoaded %s", CompositePlacement.this, placement);
                if (listener != null) { listener.onAdLoaded(adContent); }
            }

            @Override
            public void onAdClicked() {
                Logger.verbose("AdPlacement", "onAdClick %s", placement);
                if (listener != null) {listener.onAdClicked();}
            }
        });

    }

    @Override
    public String toString() {
        return "MyPlacement@" + hashCode();
    }

}
