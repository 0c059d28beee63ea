/*
 * Robolectric tests for AdManager: its interstitial gates (premium flag, launch counter, cooldown,
 * one load at a time), its queue of native ad requests and ad removal after a purchase. They also
 * cover the lock-screen ad card, the ad library's interstitial and loop activities, and the region
 * check. AdManager.INSTANCE and IabHelper's instance live for the whole process, so setUp and
 * tearDown both call resetAds, which rewrites their private fields by reflection. AdManager hands
 * work to its executor and back to the main looper, and flush drains both so a test can assert
 * right after a call. Callbacks append strings to events, and tests compare that ordered list.
 */
package com.qihoo.safe.clonemaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.vending.billing.InAppBillingService;
import com.lorbevel.ads.AdContent;
import com.lorbevel.ads.AdNetwork;
import com.lorbevel.ads.InterstitialAdActivity;
import com.lorbevel.ads.LoopAdsActivity;
import com.lorbevel.ads.Placement;
import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.ads.AdManager;
import com.qihoo.safe.clonemaster.ads.AdRegionChecker;
import com.qihoo.safe.clonemaster.util.iab.IabHelper;
import com.qihoo.safe.common.lockscreen.ad.AdView;
import com.qihoo.safe.common.lockscreen.ad.AdViewFactory;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** Interstitial gates, native ad queue, ad removal, region and the ad library's screens. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * An ordered record of callback calls; tests compare it as a list, so order matters.
     */
    private final List<String> events = new ArrayList<>();

    /** AdManager and IabHelper are process-wide: each test starts them from scratch. */
    static void resetAds() throws Exception {
        // Lets work posted by the previous test run before the fields are reset, so it cannot undo
        // the reset.
        shadowOf(Looper.getMainLooper()).idle();
        // The field names below must match AdManager's private fields; a rename makes
        // getDeclaredField throw NoSuchFieldException.
        AdManager ads = AdManager.INSTANCE;
        set(ads, "configLoaded", false);
        set(ads, "isPremium", false);
        set(ads, "launchCounterPending", true);
        set(ads, "disabledByFirstLaunch", false);
        set(ads, "interstitialAd", null);
        set(ads, "interstitialCallback", null);
        ((List<?>) get(ads, "pendingRequests")).clear();
        ((List<?>) get(ads, "removalListeners")).clear();
        // Clearing IabHelper's static instance makes the next getInstance build a fresh helper.
        Field helper = IabHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
        // Purchases left on the billing service would make a later test premium.
        InAppBillingService.bind(RuntimeEnvironment.getApplication()).clearPurchases();
        // Butterknife's click debounce is static: a click whose re-enable post was dropped with an
        // earlier test's looper would swallow every later click.
        Field debounce = DebouncingOnClickListener.class.getDeclaredField("enabled");
        debounce.setAccessible(true);
        debounce.set(null, true);
    }

    /** Runs what AdManager queued on its executor and on the main looper. */
    static void flush() throws Exception {
        // Waiting on an empty executor task, at most 5 s, lets queued executor work progress
        // before the looper runs what it posted. Three rounds cover work that hops between the two
        // more than once.
        for (int i = 0; i < 3; i++) {
            ((ExecutorService) get(AdManager.INSTANCE, "executor")).submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get(5, TimeUnit.SECONDS);
            // Runs on the main looper whatever that executor work posted there.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so fields inherited from a
     * superclass are not found.
     */
    private static Object get(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * Uses the same lookup as get, then writes the value; Field.set unboxes it for a primitive
     * field.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Before
    public void setUp() throws Exception {
        // The reset runs before the test, so state from any earlier test class is gone too.
        resetAds();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() throws Exception {
        // The reset runs again afterwards, so this class's AdManager state does not carry into
        // other tests.
        resetAds();
    }

    /**
     * Records loaded, failed and closed in the order AdManager reports them.
     */
    private AdManager.InterstitialAdCallback interstitialCallback() {
        return new AdManager.InterstitialAdCallback() {
            @Override
            public void onInterstitialLoaded() {
                events.add("loaded");
            }

            @Override
            public void onInterstitialFailed() {
                events.add("failed");
            }

            @Override
            public void onInterstitialClosed() {
                events.add("closed");
            }
        };
    }

    /**
     * Prefixes each event with name so several requests can be told apart, and keeps every
     * delivered ad.
     */
    private AdManager.NativeAdCallback nativeCallback(final String name, final List<AdContent> delivered) {
        return new AdManager.NativeAdCallback() {
            @Override
            public void onNativeAdLoaded(AdContent ad) {
                events.add(name + ":loaded");
                delivered.add(ad);
            }

            @Override
            public void onNativeAdFailed() {
                events.add(name + ":failed");
            }

            @Override
            public void onNativeAdClicked() {
                events.add(name + ":clicked");
            }
        };
    }

    private List<String> launchWithAd() throws Exception {
        // Starts from an empty event list and returns a copy, so later clears leave the result
        // intact.
        events.clear();
        // A plain activity serves as the host for the interstitial.
        Activity loading = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager.INSTANCE.loadInterstitial(loading, interstitialCallback());
        flush();
        return new ArrayList<>(events);
    }

    private void countLaunch() throws Exception {
        // Counts one app launch; its bookkeeping runs on AdManager's executor, hence the flush.
        AdManager.INSTANCE.onLaunchCounted();
        flush();
    }

    @Test
    public void launchPastThresholdShowsInterstitialAndGoesOnWhenClosed() throws Exception {
        AdManager.INSTANCE.setPremium(false);
        // The counter is already at 3 before this counted launch.
        prefs.edit().putInt("launch_counter", 3).commit();
        countLaunch();

        // A shown ad reports loaded then closed, with nothing in between.
        assertEquals(Arrays.asList("loaded", "closed"), launchWithAd());
        // Showing restarts the counter and the cooldown.
        assertEquals(0, prefs.getInt("launch_counter", -1));
        assertTrue(prefs.getLong("last_display_time", 0) > 0);
        // Within the cooldown the next launch goes on without an ad.
        assertEquals(Arrays.asList("failed"), launchWithAd());
    }

    @Test
    public void aLaunchWhileAnotherAdIsLoadingGoesOnWithoutAnAd() throws Exception {
        AdManager.INSTANCE.setPremium(false);
        prefs.edit().putInt("launch_counter", 3).commit();
        countLaunch();
        events.clear();
        Activity loading = Robolectric.buildActivity(Activity.class).setup().get();
        // Lets the new activity's posted startup work finish before the ad calls.
        shadowOf(Looper.getMainLooper()).idle();

        // The first load goes to the executor, which is awaited directly instead of through a full
        // flush.
        AdManager.INSTANCE.loadInterstitial(loading, interstitialCallback());
        ((ExecutorService) get(AdManager.INSTANCE, "executor")).submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(5, TimeUnit.SECONDS);
        // the first ad is created; its load has not ended yet
        shadowOf(Looper.getMainLooper()).runOneTask();
        // A second request arrives while the first ad is still loading.
        AdManager.INSTANCE.loadInterstitial(loading, interstitialCallback());
        flush();

        // The second request fails at once, before the first ad reports loaded and closed.
        assertEquals(Arrays.asList("failed", "loaded", "closed"), events);
    }

    @Test
    public void premiumSkipsInterstitialAndLaunchGoesOn() throws Exception {
        // A premium user gets no interstitial, so the launch only sees failed.
        AdManager.INSTANCE.setPremium(true);
        countLaunch();

        assertEquals(Arrays.asList("failed"), launchWithAd());
    }

    @Test
    public void counterBelowThresholdSkipsUntilItIsReached() throws Exception {
        AdManager.INSTANCE.setPremium(false);
        // Nothing counted yet: the first launch has no ad.
        assertEquals(Arrays.asList("failed"), launchWithAd());

        // The counter is set to 2, and one counted launch brings it to 3.
        prefs.edit().putInt("launch_counter", 2).commit();
        countLaunch();
        assertEquals(3, prefs.getInt("launch_counter", -1));
        // The flag clears on the call after the counter reaches the threshold.
        assertEquals(Arrays.asList("failed"), launchWithAd());
        countLaunch();
        // After the flag clears, the interstitial is shown.
        assertEquals(Arrays.asList("loaded", "closed"), launchWithAd());
    }

    @Test
    public void cooldownBoundary() throws Exception {
        AdManager.INSTANCE.setPremium(false);
        countLaunch();
        // The cooldown tested here is eight hours.
        long cooldownMs = TimeUnit.HOURS.toMillis(8);

        // Last shown one minute short of the cooldown, so the ad is still blocked.
        prefs.edit().putLong("last_display_time", System.currentTimeMillis() - cooldownMs + 60_000).commit();
        assertEquals(Arrays.asList("failed"), launchWithAd());

        // Last shown one second past the cooldown, so the ad shows.
        prefs.edit().putLong("last_display_time", System.currentTimeMillis() - cooldownMs - 1_000).commit();
        assertEquals(Arrays.asList("loaded", "closed"), launchWithAd());
    }

    @Test
    public void nativeAdRequestedBeforeSetPremiumIsDeliveredAfterIt() throws Exception {
        List<AdContent> delivered = new ArrayList<>();
        // Before setPremium the premium state is unknown, so requests are held rather than served.
        AdManager.INSTANCE.notifyNativeAdRequested(nativeCallback("kept", delivered));
        AdManager.NativeAdCallback cancelled = nativeCallback("cancelled", delivered);
        AdManager.INSTANCE.notifyNativeAdRequested(cancelled);
        // A cancelled request leaves the queue and never gets a callback.
        AdManager.INSTANCE.notifyNativeAdCancelled(cancelled);
        flush();
        assertTrue(events.isEmpty());

        // Learning the state releases the queue, and only the kept request is served.
        AdManager.INSTANCE.setPremium(false);
        flush();
        assertEquals(Arrays.asList("kept:loaded"), events);
        // The delivered content has a view to show.
        assertNotNull(delivered.get(0).getView());

        // Once the state is known, a request is fired at once.
        AdManager.INSTANCE.notifyNativeAdRequested(nativeCallback("later", delivered));
        flush();
        assertEquals(Arrays.asList("kept:loaded", "later:loaded"), events);
    }

    @Test
    public void nativeAdFailsWhenPremium() throws Exception {
        List<AdContent> delivered = new ArrayList<>();
        // One request is queued before setPremium(true), and one is made after it.
        AdManager.INSTANCE.notifyNativeAdRequested(nativeCallback("queued", delivered));
        AdManager.INSTANCE.setPremium(true);
        AdManager.INSTANCE.notifyNativeAdRequested(nativeCallback("later", delivered));
        // A removal listener added after premium is set is still notified.
        AdManager.INSTANCE.addRemovalListener(new AdManager.AdsRemovedListener() {
            @Override
            public void onAdsRemoved() {
                events.add("removed");
            }
        });
        flush();

        // Order is not checked, but exactly three events means no callback ran twice.
        assertTrue(events.containsAll(Arrays.asList("queued:failed", "later:failed", "removed")));
        assertEquals(3, events.size());
        // Premium also switches off the lock-screen ad.
        assertFalse(AdManager.INSTANCE.isLockScreenAdEnabled());
    }

    @Test
    public void purchaseBroadcastRemovesAds() throws Exception {
        AdManager.INSTANCE.setPremium(false);
        AdManager.INSTANCE.addRemovalListener(new AdManager.AdsRemovedListener() {
            @Override
            public void onAdsRemoved() {
                events.add("removed");
            }
        });
        IabHelper helper = IabHelper.getInstance(app);

        // An update without a purchase leaves the ads.
        helper.queryInventoryAsync(null);
        flush();
        app.sendBroadcast(new Intent("com.lorbevel.iab.BILLING_UPDATED"));
        flush();
        assertTrue(events.isEmpty());
        assertTrue(AdManager.INSTANCE.isLockScreenAdEnabled());

        // Records a purchase of the alllife in-app item, which the next query and broadcast turn
        // into ad removal.
        InAppBillingService.bind(app).addPurchase("alllife", IabHelper.ITEM_TYPE_INAPP);
        helper.queryInventoryAsync(null);
        flush();
        app.sendBroadcast(new Intent("com.lorbevel.iab.BILLING_UPDATED"));
        flush();
        // The removal listener fires exactly once.
        assertEquals(Arrays.asList("removed"), events);
        assertFalse(AdManager.INSTANCE.isLockScreenAdEnabled());
    }

    @Test
    public void lockscreenAdCardShowsAdAndLinksToNoAds() throws Exception {
        AdManager.INSTANCE.setPremium(false);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The Application provides the ad view factory that builds the lock-screen card.
        AdView card = ((AdViewFactory.Provider) app).getAdViewFactory().getAdView();
        host.setContentView(card);
        final List<Boolean> results = new ArrayList<>();
        card.loadAd(true, new AdView.AdLoadCallback() {
            @Override
            public void onAdLoaded(boolean success) {
                results.add(success);
            }
        });
        // flush drains AdManager's work, and the 2 s idle runs the delayed posts from the ad view.
        flush();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // At least one load reported success.
        assertTrue(results.contains(true));
        View removeAds = card.findViewById(R.id.remove_ads);
        assertNotNull(removeAds);
        // The ad sits as the single child of ad_content.
        assertEquals(1, ((ViewGroup) card.findViewById(R.id.ad_content)).getChildCount());

        // The remove-ads link starts NoAdsActivity, which shows up on the application's shadow.
        removeAds.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(NoAdsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void interstitialAdActivityBroadcastsItsResult() throws Exception {
        final List<Integer> results = new ArrayList<>();
        // Collects the result extra of each local interstitial_result broadcast, with 0 when the
        // extra is absent.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getIntExtra("result", 0));
            }
        }, new IntentFilter("interstitial_result"));

        // With a placementId, the activity reports results 1 then 3 and finishes.
        Intent intent = new Intent(app, InterstitialAdActivity.class).putExtra("placementId", "ca-app-pub-0000000000000000/0000000002");
        Activity shown = Robolectric.buildActivity(InterstitialAdActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1, 3), results);
        assertTrue(shown.isFinishing());

        results.clear();
        // Without a placementId, and with only create run, the activity reports 2 and finishes.
        Activity failed = Robolectric.buildActivity(InterstitialAdActivity.class, new Intent(app, InterstitialAdActivity.class)).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(2), results);
        assertTrue(failed.isFinishing());
    }

    @Test
    public void loopAdsActivityShowsAdWithCloseAndReload() throws Exception {
        // A single looped AdMob placement of 300 by 250.
        Placement.Config config = new Placement.Config();
        config.type = AdNetwork.AdNetworkType.AdMob;
        config.placementId = "ca-app-pub-0000000000000000/0000000003";
        config.width = 300;
        config.height = 250;
        Intent intent = new Intent(app, LoopAdsActivity.class)
                .putExtra("builder", new Placement.Builder().addConfig(config).setLoop(true));
        ActivityController<LoopAdsActivity> controller = Robolectric.buildActivity(LoopAdsActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        LoopAdsActivity activity = controller.get();

        FrameLayout container = (FrameLayout) activity.findViewById(com.qihoo.safe.lorbevel.ads.R.id.ad_container);
        View reload = activity.findViewById(com.qihoo.safe.lorbevel.ads.R.id.button_reload);
        // The container holds one ad view, and the reload button is visible.
        assertEquals(1, container.getChildCount());
        assertEquals(View.VISIBLE, reload.getVisibility());
        // After a reload the container still holds exactly one child.
        reload.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, container.getChildCount());

        // Close finishes the activity.
        activity.findViewById(com.qihoo.safe.lorbevel.ads.R.id.button_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void regionDecidesTheAppWall() {
        // Changing qualifiers switches the locale: the US is an ad country, Japan is not, and a
        // null context also counts as not.
        RuntimeEnvironment.setQualifiers("en-rUS");
        assertTrue(AdRegionChecker.isAdCountry(RuntimeEnvironment.getApplication()));
        RuntimeEnvironment.setQualifiers("ja-rJP");
        assertFalse(AdRegionChecker.isAdCountry(RuntimeEnvironment.getApplication()));
        assertFalse(AdRegionChecker.isAdCountry(null));
    }
}
