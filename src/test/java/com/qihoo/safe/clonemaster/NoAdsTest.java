/*
 * Drives NoAdsActivity's plan buttons, its purchase request and its inventory results against
 * InAppBillingService, to which each test adds its own purchases. setUp resets ads, clears
 * premium, and registers a removal listener that appends to events, so each test can tell whether
 * ads were removed and how many times. open builds the page and flushes, which lets the page's
 * first inventory query run. A purchase added before open is found by that query; one added later
 * is found only when the page queries again.
 */
package com.qihoo.safe.clonemaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PurchaseActivity;
import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.ads.AdManager;
import com.qihoo.safe.clonemaster.util.iab.IabHelper;
import com.qihoo.safe.clonemaster.util.iab.IabResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The plans page, its purchase flow against the store stand-in, and the purchase state. */
@RunWith(RobolectricTestRunner.class)
public class NoAdsTest {
    private Application app;
    /**
     * Filled by the listener registered in setUp, with one entry for each ads-removed callback.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AdsTest.resetAds();
        app = RuntimeEnvironment.getApplication();
        AdManager.INSTANCE.setPremium(false);
        AdManager.INSTANCE.addRemovalListener(new AdManager.AdsRemovedListener() {
            @Override
            public void onAdsRemoved() {
                events.add("removed");
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        AdsTest.resetAds();
    }

    private NoAdsActivity open() throws Exception {
        NoAdsActivity activity = Robolectric.buildActivity(NoAdsActivity.class).setup().get();
        AdsTest.flush();
        return activity;
    }

    private static void click(View view) {
        view.performClick();
        // Idles the main looper so the work a click handler posts runs before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int billingUpdates() {
        int n = 0;
        // Counts every broadcast with this action that the app has sent during the test.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.lorbevel.iab.BILLING_UPDATED".equals(i.getAction())) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void eachPlanSetsButtonAndFlowType() throws Exception {
        NoAdsActivity page = open();
        // Before any plan is tapped, the button reads Buy.
        assertEquals("Buy", page.mSubscribeOrBuy.getText().toString());
        // Each row holds the plan view's id, the expected button text, the expected sku extra and
        // the expected type extra; only the last plan is a one-off purchase.
        Object[][] plans = {
                {R.id.plan_1month, "Subscribe", "1month", IabHelper.ITEM_TYPE_SUBS},
                {R.id.plan_3month, "Subscribe", "3months", IabHelper.ITEM_TYPE_SUBS},
                {R.id.plan_6month, "Subscribe", "6months", IabHelper.ITEM_TYPE_SUBS},
                {R.id.plan_alllife, "Buy", "alllife", IabHelper.ITEM_TYPE_INAPP},
        };
        View[] planViews = {page.mPlan1month, page.mPlan3month, page.mPlan6month, page.mPlanAlllife};
        for (Object[] plan : plans) {
            View planView = page.findViewById((Integer) plan[0]);
            click(planView);
            assertEquals(plan[1], page.mSubscribeOrBuy.getText().toString());
            for (View v : planViews) {
                // Exactly the tapped plan is selected, and every other plan view is cleared.
                assertEquals(v == planView, v.isSelected());
            }

            click(page.mSubscribeOrBuy);
            ShadowActivity.IntentForResult flow = shadowOf(page).getNextStartedActivityForResult();
            // The flow is expected with request code 36001; the last test sends the same code back
            // to onActivityResult.
            assertEquals(36001, flow.requestCode);
            assertEquals(plan[2], flow.intent.getStringExtra("sku"));
            assertEquals(plan[3], flow.intent.getStringExtra("type"));
            // Each flow is cancelled, so the same page can go on to try the next plan.
            shadowOf(page).receiveResult(flow.intent, Activity.RESULT_CANCELED, new Intent());
            AdsTest.flush();
        }
        assertFalse(page.isFinishing());
    }

    @Test
    public void unpaidFlowLeavesPageAndAds() throws Exception {
        NoAdsActivity page = open();
        click(page.mSubscribeOrBuy);
        ShadowActivity.IntentForResult flow = shadowOf(page).getNextStartedActivityForResult();

        // The store's screen, as the stand-in answers by default.
        Activity store = Robolectric.buildActivity(PurchaseActivity.class, flow.intent).create().get();
        assertTrue(store.isFinishing());
        // Passes the purchase screen's own result code and intent back to the page, as the system
        // would.
        shadowOf(page).receiveResult(flow.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        AdsTest.flush();

        assertFalse(page.isFinishing());
        // Nothing was bought: no subscription, no removal event, and lock-screen ads stay enabled.
        assertFalse(IabHelper.getInstance(app).isSubscribed());
        assertTrue(events.isEmpty());
        assertTrue(AdManager.INSTANCE.isLockScreenAdEnabled());
    }

    @Test
    public void purchaseClosesPageBroadcastsAndRemovesAds() throws Exception {
        // Added before open, so the page's first query finds the purchase.
        InAppBillingService.bind(app).addPurchase("3months", IabHelper.ITEM_TYPE_SUBS);
        NoAdsActivity page = open();

        assertTrue(page.isFinishing());
        // A single billing-update broadcast and a single removal event follow from the one
        // purchase.
        assertEquals(1, billingUpdates());
        assertEquals(Arrays.asList("removed"), events);
        assertTrue(IabHelper.getInstance(app).isPremium());
        assertFalse(AdManager.INSTANCE.isLockScreenAdEnabled());
    }

    @Test
    public void failedQueryChangesNothing() throws Exception {
        NoAdsActivity page = open();
        // Baseline taken after open, so any broadcasts from the first query are left out of the
        // comparison.
        int updates = billingUpdates();
        InAppBillingService.bind(app).addPurchase("alllife", IabHelper.ITEM_TYPE_INAPP);

        // Calls the listener directly with a failure result and null inventory, bypassing the
        // store, even though a purchase now exists.
        page.inventoryListener.onQueryInventoryFinished(new IabResult(IabHelper.IABHELPER_BAD_RESPONSE, "failed"), null);
        AdsTest.flush();

        assertFalse(page.isFinishing());
        assertEquals(updates, billingUpdates());
        assertTrue(events.isEmpty());
    }

    @Test
    public void resultWithAnotherRequestCodeIsIgnored() throws Exception {
        NoAdsActivity page = open();
        InAppBillingService.bind(app).addPurchase("alllife", IabHelper.ITEM_TYPE_INAPP);

        // An unrelated request code must not make the page query again, so the purchase added
        // after open stays unseen.
        page.onActivityResult(1234, Activity.RESULT_OK, new Intent());
        AdsTest.flush();
        assertFalse(page.isFinishing());

        // The purchase request's own code re-queries and finds the purchase.
        page.onActivityResult(36001, Activity.RESULT_CANCELED, new Intent());
        AdsTest.flush();
        assertTrue(page.isFinishing());
        assertEquals(Arrays.asList("removed"), events);
    }
}
