/*
 * Gates, loads and shows app ads through a process-wide enum singleton whose state lives in fields
 * and in default shared preferences. An interstitial must pass the premium, launch-counter and
 * build-flag checks and then a cooldown read off the main thread. It is then created on the main
 * thread, shown as soon as it loads, and restarts the cooldown. Native ad requests wait in a queue
 * until setPremium first runs, then fail for premium users or load through an ad placement. Launch
 * counting in onAppStarted and recordLaunch unlocks interstitials once a remote threshold is met.
 * init must run first, since every preference access uses the context it stores.
 */
package com.qihoo.safe.clonemaster.ads;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.view.ContextThemeWrapper;

import com.lorbevel.ads.AdContent;
import com.lorbevel.ads.AdNetwork;
import com.lorbevel.ads.Placement;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.BuildFlags;
import com.qihoo.safe.clonemaster.analytics.Analytics;
import com.qihoo.safe.clonemaster.core.util.Logger;
import com.qihoo.safe.clonemaster.util.iab.BillingReceiver;
import com.qihoo.safe.clonemaster.util.iab.IabHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public enum AdManager {
    INSTANCE;

    private final String TAG = AdManager.class.getSimpleName();
    private Context appContext;
    /**
     * Eight hours until initAdSdk replaces it with the remote cooldown; loadInterstitial refuses a
     * new interstitial until this much time has passed since last_display_time.
     */
    private long adCooldownMs = TimeUnit.HOURS.toMillis(8);
    /**
     * Set on every onAppStarted and read only by isLockScreenAdEnabled.
     */
    private boolean disabledByFirstLaunch;
    /**
     * One worker thread, so the preference reads and writes of recordLaunch, resetLaunchCounter
     * and the cooldown check run one at a time, in the order they were submitted.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The current interstitial, or null before the first one and after one closes; it is read and
     * replaced on the main thread.
     */
    private InterstitialAd interstitialAd;
    private InterstitialAdCallback interstitialCallback;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean sdkInitialized = false;
    /**
     * Starts true, which keeps isLockScreenAdAllowed false until a recordLaunch task finds
     * launch_counter at or above the threshold.
     */
    private boolean launchCounterPending = true;
    /**
     * Native requests made before setPremium has run; the list also serves as the lock that guards
     * configLoaded and the queue.
     */
    private List<PendingAdRequest> pendingRequests = new ArrayList<>();
    /**
     * Turns true on the first setPremium call and is never reset, so later setPremium calls do
     * nothing.
     */
    private boolean configLoaded;
    private boolean isPremium;
    /**
     * Listeners waiting for ads to be removed; the list is emptied each time they are notified.
     */
    private List<AdsRemovedListener> removalListeners = new ArrayList<>();

    /**
     * Re-reads the premium state from billing whenever a billing broadcast arrives, and tells the
     * removal listeners only when the user is now premium.
     */
    BillingReceiver.Listener billingListener = new BillingReceiver.Listener() {
        @Override
        public void onBroadcastReceived() {
            Logger.debug(TAG, "mIabBroadcastListener receivedBroadcast");
            isPremium = IabHelper.getInstance(appContext).isPremium();
            if (isPremium) {
                notifyRemovalListeners();
            }
        }
    };
    /**
     * Registered by setPremium only when the user starts out non-premium.
     */
    BillingReceiver billingReceiver = new BillingReceiver(billingListener);


    /**
     * Keeps the application context rather than the passed one, so the singleton holds no
     * activity; this must run before any other call that reads preferences.
     */
    public void init(Context context) {
        appContext = context.getApplicationContext();
        if (isLockScreenAdEnabled()) {
            initAdSdk();
        }
    }

    public void onAppStarted() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Defaults to 1, so the very first start reads 1.
        int launchTimes = sp.getInt("launch_time", 1);

        // Past the launch threshold, each start re-checks the counter without adding to it; for
        // example, with a threshold of 3, the fourth start reads 4 and calls recordLaunch(false).
        if (launchTimes > Analytics.INSTANCE.getLaunchTimeThreshold()) {
            recordLaunch(false);
        }

        if (Analytics.INSTANCE.isFirstLaunchAdDisabled() && launchTimes == 1) {
            // disable first launch
            disabledByFirstLaunch = true;
        } else {
            disabledByFirstLaunch = false;
        }

        // Advances the stored start count on every start, including the first, which moves it from
        // 1 to 2.
        sp.edit().putInt("launch_time", launchTimes + 1).apply();
    }

    public void onLaunchCounted() {
        // A counted launch may add one to launch_counter.
        recordLaunch(true);
    }

    /**
     * Runs on the executor and either unlocks interstitials or, for a counted launch below the
     * threshold, adds one to the counter; an uncounted launch below the threshold changes nothing.
     */
    public void recordLaunch(final boolean firstLaunch) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
                // A missing counter defaults to the threshold itself, so until resetLaunchCounter
                // first writes it, the first check already unlocks.
                int totalCounter = sp.getInt("launch_counter", Analytics.INSTANCE.getLaunchCounterThreshold());
                Logger.verbose(TAG, "onAppLaunched load %d", totalCounter);
                if (totalCounter >= Analytics.INSTANCE.getLaunchCounterThreshold()) {
                    launchCounterPending = false;
                    // Zeroing the display time makes the next cooldown check pass, since now minus
                    // 0 exceeds any cooldown shorter than the current epoch time.
                    sp.edit().putLong("last_display_time", 0).commit();
                } else if (firstLaunch) {
                    // With a threshold of 3 and a counter reset to 0, three counted launches raise
                    // it to 3, and only a later call that reads 3 unlocks.
                    totalCounter++;
                    sp.edit().putInt("launch_counter", totalCounter).apply();
                }
            }
        });
    }


    /**
     * Called when an interstitial loads: restarts the launch count at 0 and starts the cooldown
     * from now.
     */
    private void resetLaunchCounter() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                PreferenceManager.getDefaultSharedPreferences(appContext)
                        .edit()
                        .putInt("launch_counter", 0)
                        .putLong("last_display_time", System.currentTimeMillis())
                        .apply();
            }
        });
    }

    private void initAdSdk() {
        // Every check method calls this, so the flag limits the ad SDK setup and the cooldown read
        // to the first call.
        if (!sdkInitialized) {
            com.lorbevel.ads.AdManager.INSTANCE.setContext(new ContextThemeWrapper(appContext, R.style.AppTheme))
                    .addNetwork("ca-app-pub-0000000000000000~0000000000")
                    .setDebug(false)
                    .filterEnabled();

            // Seconds become milliseconds as a long; for example, 3600 seconds gives 3,600,000 ms.
            adCooldownMs = Analytics.INSTANCE.getAdCooldownSeconds() * 1000L;

            sdkInitialized = true;
        }
    }

    /**
     * Each call replaces the stored ad and callback, and the ad shows itself as soon as it loads.
     * A stored ad that is still loading is kept instead, and the new callback hears a failure.
     */
    private void createInterstitialAd(final Activity activity, final InterstitialAdCallback callback) {
        Logger.debug(TAG, "createInterstitialAds %s %s", activity, callback);
        initAdSdk();
        if (interstitialAd != null && interstitialAd.isLoading()) {
            notifyInterstitialFailed(callback);
            return;
        }
        interstitialCallback = callback;
        // The ad is built with the calling activity as its context.
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Código a ser executado quando um anúncio intersicial é carregado.
                Logger.info(TAG, "onAdLoaded");
                // interstitialCallback is read when the event fires, so it is whichever callback
                // the latest call stored.
                if (interstitialCallback != null) {
                    interstitialCallback.onInterstitialLoaded();
                }
                // Shown right away; resetLaunchCounter then starts the cooldown and the launch
                // count over.
                interstitialAd.show();
                resetLaunchCounter();
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Código a ser executado quando um anúncio intersicial não é carregado.
                Logger.info(TAG, "onAdFailedToLoad %d", errorCode);
                if (interstitialCallback != null) {
                    interstitialCallback.onInterstitialFailed();
                    // Cleared after use so a later event does not tell the same callback again.
                    interstitialCallback = null;
                }
            }

            @Override
            public void onAdOpened() {
                // Código a ser executado quando o anúncio intersicial é aberto
                Logger.info(TAG, "onAdOpened");
            }

            @Override
            public void onAdLeftApplication() {
                // Código a ser executado quando o usuário sai do aplicativo.
                Logger.info(TAG, "onAdLeftApplication");
            }

            @Override
            public void onAdClosed() {
                // Código a ser executado quando o anúncio intersicial é fechado.
                Logger.info(TAG, "onAdClosed");
                if (interstitialCallback != null) {
                    interstitialCallback.onInterstitialClosed();
                    interstitialCallback = null;
                }
                // Dropped after closing, so loadInterstitial finds no ad and, once past the
                // cooldown, creates a fresh one.
                interstitialAd = null;
            }
        });

        interstitialAd.loadAd(buildAdRequest());
    }

    public interface InterstitialAdCallback {
        void onInterstitialLoaded();

        void onInterstitialFailed();

        void onInterstitialClosed();
    }

    /**
     * Delivers the failure on the main thread: directly when already there, otherwise by posting,
     * as happens when the executor's cooldown check fails.
     */
    private void notifyInterstitialFailed(final InterstitialAdCallback callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "notifyInterstitialAdLoadFailed %b", isLockScreenAdAllowed());
                callback.onInterstitialFailed();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Handles threads the same way as notifyInterstitialFailed, for a loaded report.
     */
    private void notifyInterstitialLoaded(final InterstitialAdCallback callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "notifyInterstitialAdLoaded %s", callback);
                callback.onInterstitialLoaded();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * While a load is in progress the callback hears a failure, so its launch goes on without an
     * ad. An already loaded ad is reported right away.
     */
    @MainThread
    public void loadInterstitial(final Activity activity, final InterstitialAdCallback callback) {
        // Premium users, a launch counter still below the threshold, or ads turned off in the
        // build all fail at once.
        if (!isLockScreenAdAllowed()) {
            notifyInterstitialFailed(callback);
        } else {
            if (interstitialAd != null) {
                if (interstitialAd.isLoading()) {
                    // ad is loading
                    notifyInterstitialFailed(callback);
                    return;
                } else if (interstitialAd.isLoaded()) {
                    notifyInterstitialLoaded(callback);
                    return;
                }
            }

            // The cooldown is read on the executor, after any earlier counter writes queued there.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
                    long lastDisplayTime = sp.getLong("last_display_time", 0);
                    long now = System.currentTimeMillis();
                    Logger.debug(TAG, "last_display_time %d, now %d, cd: %d", lastDisplayTime, now, adCooldownMs);

                    // Example: with an 8 hour cooldown of 28,800,000 ms and a last display 2 hours
                    // ago, 7,200,000 ≤ 28,800,000, so the callback hears a failure; a stored time
                    // of 0 passes.
                    if (now - lastDisplayTime <= adCooldownMs) {
                        notifyInterstitialFailed(callback);
                    } else {
                        // Creation goes back to the main thread, where the interstitial fields are
                        // otherwise read and set.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                createInterstitialAd(activity, callback);
                            }
                        });
                    }
                }
            });
        }

    }

    /**
     * Queued until setPremium has run, then fired, or failed when premium.
     */
    public void notifyNativeAdRequested(@NonNull NativeAdCallback callback) {
        // The placement is built now, which also initializes the ad SDK, even when the request
        // only waits in the queue.
        PendingAdRequest pending = new PendingAdRequest();
        pending.adLoader = createNativePlacement();
        pending.listener = callback;
        // Checking configLoaded and queuing under the same lock as setPremium means a request is
        // either queued before the flush or handled directly after it.
        synchronized (pendingRequests) {
            if (!configLoaded) {
                pendingRequests.add(pending);
                return;
            }
        }
        // Once configured, a premium user gets a posted failure and everyone else gets a live
        // load.
        if (isPremium) {
            notifyNativeAdFailed(callback);
        } else {
            fireAdRequest(pending);
        }
    }

    /**
     * Drops a request still queued for this callback; a fired one runs on.
     */
    public void notifyNativeAdCancelled(@NonNull NativeAdCallback callback) {
        synchronized (pendingRequests) {
            // Walks backwards so removing an entry does not skip the next one; every queued entry
            // holding this exact callback instance is removed.
            for (int i = pendingRequests.size() - 1; i >= 0; i--) {
                if (pendingRequests.get(i).listener == callback) {
                    pendingRequests.remove(i);
                }
            }
        }
    }

    public void onInterstitialDismissed() {
    }

    /**
     * Queues or fires the request and returns true in every case.
     */
    public boolean isNativeAdAllowed(@NonNull NativeAdCallback callback) {
        notifyNativeAdRequested(callback);
        return true;
    }

    /**
     * Behaves exactly like isNativeAdAllowed.
     */
    public boolean isNativeAdReady(@NonNull final NativeAdCallback callback) {
        notifyNativeAdRequested(callback);
        return true;
    }

    /**
     * Pairs the placement made at request time with the callback that will hear its result.
     */
    private static class PendingAdRequest {
        Placement adLoader;
        NativeAdCallback listener;
    }

    /**
     * One AdMob placement of 300 by 250, made afresh for each request.
     */
    private Placement createNativePlacement() {
        initAdSdk();
        Placement.Config config = new Placement.Config();
        config.type = AdNetwork.AdNetworkType.AdMob;
        config.placementId = "ca-app-pub-0000000000000000/0000000001";
        config.width = 300;
        config.height = 250;
        return new Placement.Builder().addConfig(config).build();
    }

    private AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Starts the placement's load and forwards its three events to the callback, skipping them
     * when the callback is null.
     */
    private void fireAdRequest(PendingAdRequest pending) {
        Logger.debug(TAG, "fireAdRequest pendingRequest %s", pending);
        final NativeAdCallback callback = pending.listener;
        pending.adLoader.load(new AdNetwork.AdListener() {

            @Override
            public void onAdFailedToLoad() {
                Logger.debug(TAG, "NativeAdListener onAdFailedToLoad");
                if (callback != null) {
                    callback.onNativeAdFailed();
                }
            }

            @Override
            public void onAdLoaded(AdContent ad) {
                Logger.debug(TAG, "NativeAdListener onAdLoaded %s", ad);
                if (callback != null) {
                    callback.onNativeAdLoaded(ad);
                }
            }

            @Override
            public void onAdClicked() {
                if (callback != null) {
                    callback.onNativeAdClicked();
                }
            }
        });
    }

    /**
     * Always posts, even on the main thread, so the callback never runs inside setPremium's lock
     * or its caller's stack.
     */
    private void notifyNativeAdFailed(@NonNull final NativeAdCallback callback) {
        Logger.debug(TAG, "notifyInterstitialAdLoadFailed %b", isLockScreenAdAllowed());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onNativeAdFailed();
            }
        });
    }

    public interface NativeAdCallback {
        void onNativeAdLoaded(AdContent ad);

        void onNativeAdFailed();

        void onNativeAdClicked();
    }

    private void notifyRemovalListeners() {
        // Runs on the main thread and empties the list after the loop, so each registered listener
        // is told once.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (removalListeners) {
                    for (AdsRemovedListener listener : removalListeners) {
                        Logger.debug(TAG, "notify ads removed to %s", listener);
                        listener.onAdsRemoved();
                    }
                    removalListeners.clear();
                }
            }
        });
    }

    public void setPremium(boolean premium) {
        Logger.debug(TAG, "setPremium %b, loaded %b", premium, configLoaded);
        // Only the first call has any effect, and the premium value it receives decides the fate
        // of the whole queue.
        if (!configLoaded) {
            // The flush runs under the queue lock, so notifyNativeAdRequested cannot add to the
            // list while it is being drained.
            synchronized (pendingRequests) {
                isPremium = premium;
                configLoaded = true;

                if (isPremium) {
                    for (PendingAdRequest pending : pendingRequests) {
                        notifyNativeAdFailed(pending.listener);
                    }
                } else {
                    for (PendingAdRequest pending : pendingRequests) {
                        fireAdRequest(pending);
                    }
                }
                pendingRequests.clear();
            }

            // A non-premium user gets the billing receiver, so a later purchase can still remove
            // ads; a premium user's listeners are told now.
            if (!premium) {
                IntentFilter filter = new IntentFilter("com.lorbevel.iab.BILLING_UPDATED");
                appContext.registerReceiver(billingReceiver, filter);
            } else {
                notifyRemovalListeners();
            }
        }
    }

    public interface AdsRemovedListener {
        void onAdsRemoved();
    }

    /**
     * When already premium, the listener is told on the main thread and not stored; otherwise it
     * waits for notifyRemovalListeners.
     */
    public void addRemovalListener(final AdsRemovedListener listener) {
        if (isPremium) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdsRemoved();
                }
            });
        } else {
            synchronized (removalListeners) {
                removalListeners.add(listener);
            }
        }
    }

    /**
     * False for premium users and for a first start with first-launch ads disabled; otherwise the
     * build flag decides.
     */
    public boolean isLockScreenAdEnabled() {
        initAdSdk();
        if (isPremium) {
            Logger.verbose(TAG, "isLockScreenAdEnabled isPremium");
        } else if (disabledByFirstLaunch) {
            Logger.verbose(TAG, "isLockScreenAdEnabled mDisableByFirstTimeLaunch");
        } else {
            return BuildFlags.adsEnabled;
        }

        return false;
    }

    /**
     * Same as isLockScreenAdEnabled, but blocked by the pending launch counter instead of the
     * first-start flag; loadInterstitial uses this one.
     */
    private boolean isLockScreenAdAllowed() {
        initAdSdk();
        if (isPremium) {
            Logger.verbose(TAG, "isLockScreenAdEnabled isPremium");
        } else if (launchCounterPending) {
            Logger.verbose(TAG, "isLockScreenAdEnabled mDisableByFirstTimeLaunch");
        } else {
            return BuildFlags.adsEnabled;
        }

        return false;
    }
}
