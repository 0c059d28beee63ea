/*
 * Presents four ad-removal plans, tracks which one the user picked, and starts an in-app billing
 * purchase or subscription flow for it. onCreate binds views and preselects the lifetime plan,
 * then initBilling creates the billing helper, registers a receiver for purchase-update broadcasts
 * and starts an inventory query. Inventory queries start from setup, from the purchase result in
 * onActivityResult and from broadcast callbacks, and every one reports to inventoryListener. That
 * listener stores the subscribed flag, closes the screen once it is set and broadcasts a
 * billing-updated intent. The selectedPlan string is shared between the selection handler and the
 * purchase button.
 */
package com.qihoo.safe.clonemaster;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.core.util.Logger;
import com.qihoo.safe.clonemaster.util.iab.BillingReceiver;
import com.qihoo.safe.clonemaster.util.iab.IabHelper;
import com.qihoo.safe.clonemaster.util.iab.IabResult;
import com.qihoo.safe.clonemaster.util.iab.Inventory;
import com.qihoo.safe.common.icon.IconFactory;

public class NoAdsActivity extends AppCompatActivity implements BillingReceiver.Listener {
    private static final String TAG = NoAdsActivity.class.getSimpleName();

    @BindView(R.id.pro) ImageView mPro;
    @BindView(R.id.subscribeOrBuy) Button mSubscribeOrBuy;
    @BindView(R.id.plan_1month) LinearLayout mPlan1month;
    @BindView(R.id.plan_3month) LinearLayout mPlan3month;
    @BindView(R.id.plan_6month) LinearLayout mPlan6month;
    @BindView(R.id.plan_alllife) LinearLayout mPlanAlllife;
    @BindView(R.id.orgThreeMonthPrice) TextView mOrgThreeMonthPrice;
    @BindView(R.id.orgSixMonthPrice) TextView mOrgSixMonthPrice;
    @BindView(R.id.orgAllLifePrice) TextView mOrgAllLifePrice;
    @BindView(R.id.save_plan1) TextView mSaveplan1;
    @BindView(R.id.save_plan2) TextView mSaveplan2;
    @BindView(R.id.save_plan3) TextView mSaveplan3;

    IabHelper billingHelper;
    BillingReceiver billingReceiver;
    /**
     * Written only by inventoryListener after a successful query and read by finishIfSubscribed.
     */
    boolean subscribed = false;
    /**
     * Holds one of "1month", "3months", "6months" or "alllife" and is passed unchanged to the
     * helper's launch methods; only "alllife" goes through the one-time purchase flow.
     */
    private String selectedPlan = null;

    /**
     * NEW_TASK lets callers start this from a non-Activity context, and SINGLE_TOP reuses an
     * instance already on top. Any failure to start is logged rather than thrown.
     */
    public static void start(Context context) {
        try {
            Intent i = new Intent(context, NoAdsActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (Exception e) {
            Logger.error(TAG, "start NoAds activity fail: " + e);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noads);
        ButterKnife.bind(this);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.title_noads);
        mPro.setImageDrawable(IconFactory.createIcon(this, R.string.ic_pro, ContextCompat.getColor(this, R.color.menu_item_color_pro)));
        mSubscribeOrBuy.setEnabled(true);
        mSubscribeOrBuy.setText(R.string.buy);
        // The default selection mirrors the plan_alllife branch of updatePlanSelection, so the
        // button reads "buy" and the third save label is white.
        selectedPlan = "alllife";
        mPlanAlllife.setSelected(true);
        mSaveplan3.setTextColor(ContextCompat.getColor(NoAdsActivity.this, R.color.white));
        // OR-ing STRIKE_THRU_TEXT_FLAG into the current flags keeps the existing paint flags while
        // striking out the original prices.
        mOrgAllLifePrice.setPaintFlags(mOrgAllLifePrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        mOrgThreeMonthPrice.setPaintFlags(mOrgThreeMonthPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        mOrgSixMonthPrice.setPaintFlags(mOrgSixMonthPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // initBilling must run first, because it creates the helper and receiver that later
        // callbacks use. finishIfSubscribed here only acts if the inventory callback has already
        // set subscribed.
        initBilling();
        finishIfSubscribed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The receiver is registered in initBilling, so the null check covers a destroy that
        // happens before that point.
        if (billingReceiver != null) {
            unregisterReceiver(billingReceiver);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action-bar Up arrow behaves exactly like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Each branch marks exactly one plan row selected and labels the button "subscribe" for
     * recurring plans or "buy" for the lifetime plan. It also colours the matching save label
     * white and the others secondary. For example, tapping plan_6month turns mSaveplan2 white.
     * Tapping plan_1month leaves all three labels secondary, because no save label belongs to it.
     */
    @OnClick({R.id.plan_1month,
            R.id.plan_3month,
            R.id.plan_6month,
            R.id.plan_alllife,})
    public void updatePlanSelection(View view) {
        switch (view.getId()) {
            case R.id.plan_1month:
                mPlan1month.setSelected(true);
                mPlan3month.setSelected(false);
                mPlan6month.setSelected(false);
                mPlanAlllife.setSelected(false);
                mSubscribeOrBuy.setText(R.string.subscribe);
                mSubscribeOrBuy.setEnabled(true);
                mSaveplan1.setTextColor(ContextCompat.getColor(NoAdsActivity.this, R.color.colorTableTextSecondary));
                mSaveplan2.setTextColor(ContextCompat.getColor(NoAdsActivity.this, R.color.colorTableTextSecondary));
                mSaveplan3.setTextColor(ContextCompat.getColor(NoAdsActivity.this, R.color.colorTableTextSecondary));
                selectedPlan = "1month";
                break;
            case R.id.plan_3month:
                mPlan1month.setSelected(false);
                mPlan3month.setSelected(true);
                mPlan6month.setSelected(false);
                mPlanAlllife.setSelected(false);
                mSubscribeOrBuy.setText(R.string.subscribe);
                mSubscribeOrBuy.setEnabled(true);
                mSaveplan1.setTextColor(ContextCompat.getColor(NoAdsActivity.this, R.color.white));
                mSaveplan2.setTextColor(ContextCompat.getColor(NoAdsActivity.this, R.color.colorTableTextSecondary));
                mSaveplan3.setTextColor(ContextCompat.getColor(NoAdsActivity.this, R.color.colorTableTextSecondary));
                selectedPlan = "3months";
                break;
            case R.id.plan_6month:
                mPlan1month.setSelected(false);
                mPlan3month.setSelected(false);
                mPlan6month.setSelected(true);
                mPlanAlllife.setSelected(false);
                mSubscribeOrBuy.setText(R.string.subscribe);
                mSubscribeOrBuy.setEnabled(true);
                mSaveplan1.setTextColor(ContextCompat.getColor(NoAdsActivity.this, R.color.colorTableTextSecondary));
                mSaveplan2.setTextColor(ContextCompat.getColor(NoAdsActivity.this, R.color.white));
                mSaveplan3.setTextColor(ContextCompat.getColor(NoAdsActivity.this, R.color.colorTableTextSecondary));
                selectedPlan = "6months";
                break;
            case R.id.plan_alllife:
                mPlan1month.setSelected(false);
                mPlan3month.setSelected(false);
                mPlan6month.setSelected(false);
                mPlanAlllife.setSelected(true);
                mSubscribeOrBuy.setText(R.string.buy);
                mSubscribeOrBuy.setEnabled(true);
                mSaveplan1.setTextColor(ContextCompat.getColor(NoAdsActivity.this, R.color.colorTableTextSecondary));
                mSaveplan2.setTextColor(ContextCompat.getColor(NoAdsActivity.this, R.color.colorTableTextSecondary));
                mSaveplan3.setTextColor(ContextCompat.getColor(NoAdsActivity.this, R.color.white));
                selectedPlan = "alllife";
                break;
            default:
                // Reached only if a view id listed in the annotation has no case here.
                Logger.warning(TAG, "unknown %s(%d): ", view, view.getId());
        }
    }

    /**
     * The non-lifetime plans use the subscription flow. Request code 36001 must stay equal to the
     * value checked in onActivityResult, or the result is never forwarded to the helper.
     */
    @OnClick(R.id.subscribeOrBuy)
    public void onClick() {
        try {
            if (selectedPlan.equals("alllife")) {
                billingHelper.launchPurchaseFlow(this, selectedPlan, 36001, null);
            } else {
                billingHelper.launchSubscriptionPurchaseFlow(this, selectedPlan, 36001, null);
            }
        } catch (IabHelper.IabAsyncInProgressException | IllegalStateException e) {
            Logger.warning(TAG, "purchase fail: " + e);
        } catch (Exception e) {
            Logger.warning(TAG, "purchase unknown fail: " + e);
        }
    }


    /**
     * Only results carrying request code 36001 reach the helper. After the helper handles the
     * result, the inventory is queried again so that subscribed reflects any new purchase.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (billingHelper == null) return;

        if (requestCode == 36001) {
            billingHelper.handleActivityResult(requestCode, resultCode, data);
            try {
                billingHelper.queryInventoryAsync(inventoryListener);
            } catch (IabHelper.IabAsyncInProgressException | IllegalStateException e) {
                Logger.warning(TAG, "Error querying inventory: " + e);
            } catch (Exception e) {
                Logger.warning(TAG, "Unknown error querying inventory: " + e);
            }
        }
    }

    /**
     * Creates the helper before registering the receiver, then starts the first inventory query. A
     * query that cannot start is logged, and subscribed stays false until a later query succeeds.
     */
    private void initBilling() {
        Logger.info(TAG, "Creating IAB helper.");
        billingHelper = IabHelper.create(this);
        billingReceiver = new BillingReceiver(this);
        IntentFilter intentFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        registerReceiver(billingReceiver, intentFilter);
        try {
            billingHelper.queryInventoryAsync(inventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Logger.warning(TAG, "Error querying inventory. Another async operation in progress.");
        } catch (IllegalStateException e) {
            Logger.warning(TAG, "Error querying inventory. " + e);
        }
    }

    /**
     * Called through the BillingReceiver.Listener interface by the receiver created in
     * initBilling. It re-queries the inventory so that purchases made elsewhere update this
     * screen.
     */
    @Override
    public void onBroadcastReceived() {
        Logger.info(TAG, "receivedBroadcast");
        try {
            billingHelper.queryInventoryAsync(inventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Logger.warning(TAG, "Error querying inventory. Another async operation in progress.");
        }
    }

    /**
     * Shared by all three inventory queries. A failed result is logged and leaves subscribed
     * unchanged, and a null helper makes the callback a no-op.
     */
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Logger.info(TAG, "Query inventory finished.");
            if (billingHelper == null) return;
            if (result.isFailure()) {
                Logger.warning(TAG, "Failed to query inventory: " + result);
                return;
            }

            subscribed = billingHelper.isSubscribed();
            finishIfSubscribed();
            // Announces the refreshed billing state to other components after every successful
            // query, including when the activity is about to finish.
            sendBroadcast(new Intent("com.lorbevel.iab.BILLING_UPDATED"));
            return;
        }
    };

    /**
     * Closes the screen once a subscription is known, because there is nothing left to buy.
     */
    void finishIfSubscribed() {
        if (subscribed) {
            finish();
        }
    }
}
