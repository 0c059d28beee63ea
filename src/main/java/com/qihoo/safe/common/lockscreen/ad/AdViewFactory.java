/*
 * Supplies an ad view; an application exposes its factory through the nested Provider interface.
 */
package com.qihoo.safe.common.lockscreen.ad;

public interface AdViewFactory {

    AdView getAdView();

    interface Provider {
        AdViewFactory getAdViewFactory();
    }
}
