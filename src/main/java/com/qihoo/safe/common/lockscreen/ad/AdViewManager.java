/*
 * Keeps one process-wide ad view, obtained once from the factory that the application provides,
 * and hands it out to callers.
 */
package com.qihoo.safe.common.lockscreen.ad;

import android.app.Application;
import android.support.annotation.Nullable;

import com.qihoo.safe.common.lockscreen.util.LockscreenLog;

public class AdViewManager {

    private static final String TAG = AdViewManager.class.getSimpleName();

    private static AdViewManager sInstance;

    private final AdView adView;

    private AdViewManager(AdView adView) {
        this.adView = adView;
    }

    /**
     * Only the first call builds the instance; later calls ignore their argument and return the
     * same manager, whose ad view stays null when no factory was found.
     */
    public static AdViewManager getInstance(Application application) {
        if (sInstance == null) {
            AdViewFactory factory = findFactory(application);
            AdView adView = factory != null ? factory.getAdView() : null;
            sInstance = new AdViewManager(adView);
        }
        return sInstance;
    }

    public AdView getAdView() {
        return adView;
    }

    @Nullable
    private static AdViewFactory findFactory(Application application) {
        AdViewFactory factory = null;
        if (application instanceof AdViewFactory.Provider) {
            factory = ((AdViewFactory.Provider) application).getAdViewFactory();
        } else {
            LockscreenLog.warnFormat(TAG, "Application: %s doesn't implements LockscreenAdViewFactory.Provider", application);
        }
        return factory;
    }
}
