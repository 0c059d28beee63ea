/*
 * Reports whether the device locale's country code is in the remotely supplied list of ad
 * countries; a null context gives false.
 */
package com.qihoo.safe.clonemaster.ads;

import android.content.Context;

import com.qihoo.safe.clonemaster.analytics.Analytics;

public class AdRegionChecker {
    public static boolean isAdCountry(Context context) {
        return context != null
                && Analytics.INSTANCE.getAdCountries()
                .contains(context.getResources().getConfiguration().locale.getCountry());
    }
}
