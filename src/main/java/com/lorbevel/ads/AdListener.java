package com.lorbevel.ads;

/**
 * The library's own name for the network listener: it has the gms AdListener's callbacks, so it
 * can be handed to InterstitialAd and the AdMob view directly.
 */
public abstract class AdListener extends com.google.android.gms.ads.AdListener {
}
