/*
 * Connects NoAdsActivity's view fields and click handlers to views in its layout, and undoes that
 * wiring in unbind. The constructor looks up each required view by id, casts it to the field's
 * type and stores it on the target. For the five clickable views it also keeps a reference and
 * installs a DebouncingOnClickListener that calls the target's onClick or updatePlanSelection.
 * unbind clears the target's fields and those listeners, and nulls target last so a second call
 * throws.
 */
package com.qihoo.safe.clonemaster;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.parallelspace.doubleaccount.clonemasterpro.R;

public class NoAdsActivity_ViewBinding<T extends NoAdsActivity> implements Unbinder {
    /**
     * Non-null only between construction and unbind. unbind uses it as its guard against clearing
     * twice.
     */
    protected T target;

    /**
     * These five views are kept only so unbind can detach their click listeners. The view-only
     * text fields need no such reference.
     */
    private View subscribeOrBuyView;
    private View plan1monthView;
    private View plan3monthView;
    private View plan6monthView;
    private View planAlllifeView;

    @UiThread
    public NoAdsActivity_ViewBinding(final T target, View source) {
        this.target = target;

        target.mPro = Utils.findRequiredViewAsType(source, R.id.pro, "field 'mPro'", ImageView.class);
        // The description names both the field and the method, so the error raised when the id is
        // missing from the layout identifies what needed it.
        View subscribeOrBuy = Utils.findRequiredView(source, R.id.subscribeOrBuy, "field 'mSubscribeOrBuy' and method 'onClick'");
        // castView checks the view found under the id against Button before it is assigned to the
        // field.
        target.mSubscribeOrBuy = Utils.castView(subscribeOrBuy, R.id.subscribeOrBuy, "field 'mSubscribeOrBuy'", Button.class);
        subscribeOrBuyView = subscribeOrBuy;
        // The debouncing listener suppresses rapid repeated taps, so one quick double tap does not
        // start two purchase flows.
        subscribeOrBuy.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClick();
            }
        });

        // All four plan rows route to the same updatePlanSelection, which tells them apart by the
        // clicked view's id.
        View plan1month = Utils.findRequiredView(source, R.id.plan_1month, "field 'mPlan1month' and method 'updatePlanSelection'");
        target.mPlan1month = Utils.castView(plan1month, R.id.plan_1month, "field 'mPlan1month'", LinearLayout.class);
        plan1monthView = plan1month;
        plan1month.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.updatePlanSelection(view);
            }
        });

        View plan3month = Utils.findRequiredView(source, R.id.plan_3month, "field 'mPlan3month' and method 'updatePlanSelection'");
        target.mPlan3month = Utils.castView(plan3month, R.id.plan_3month, "field 'mPlan3month'", LinearLayout.class);
        plan3monthView = plan3month;
        plan3month.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.updatePlanSelection(view);
            }
        });

        View plan6month = Utils.findRequiredView(source, R.id.plan_6month, "field 'mPlan6month' and method 'updatePlanSelection'");
        target.mPlan6month = Utils.castView(plan6month, R.id.plan_6month, "field 'mPlan6month'", LinearLayout.class);
        plan6monthView = plan6month;
        plan6month.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.updatePlanSelection(view);
            }
        });

        View planAlllife = Utils.findRequiredView(source, R.id.plan_alllife, "field 'mPlanAlllife' and method 'updatePlanSelection'");
        target.mPlanAlllife = Utils.castView(planAlllife, R.id.plan_alllife, "field 'mPlanAlllife'", LinearLayout.class);
        planAlllifeView = planAlllife;
        planAlllife.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.updatePlanSelection(view);
            }
        });

        // These text views are only styled by the activity and have no click handlers, so no view
        // reference is kept.
        target.mOrgThreeMonthPrice = Utils.findRequiredViewAsType(source, R.id.orgThreeMonthPrice, "field 'mOrgThreeMonthPrice'", TextView.class);
        target.mOrgSixMonthPrice = Utils.findRequiredViewAsType(source, R.id.orgSixMonthPrice, "field 'mOrgSixMonthPrice'", TextView.class);
        target.mOrgAllLifePrice = Utils.findRequiredViewAsType(source, R.id.orgAllLifePrice, "field 'mOrgAllLifePrice'", TextView.class);
        target.mSaveplan1 = Utils.findRequiredViewAsType(source, R.id.save_plan1, "field 'mSaveplan1'", TextView.class);
        target.mSaveplan2 = Utils.findRequiredViewAsType(source, R.id.save_plan2, "field 'mSaveplan2'", TextView.class);
        target.mSaveplan3 = Utils.findRequiredViewAsType(source, R.id.save_plan3, "field 'mSaveplan3'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind fails fast instead of dereferencing the already cleared views.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mPro = null;
        target.mSubscribeOrBuy = null;
        target.mPlan1month = null;
        target.mPlan3month = null;
        target.mPlan6month = null;
        target.mPlanAlllife = null;
        target.mOrgThreeMonthPrice = null;
        target.mOrgSixMonthPrice = null;
        target.mOrgAllLifePrice = null;
        target.mSaveplan1 = null;
        target.mSaveplan2 = null;
        target.mSaveplan3 = null;

        // Detaching each listener drops the anonymous class's reference to the activity, so views
        // outliving the binding do not keep it alive.
        subscribeOrBuyView.setOnClickListener(null);
        subscribeOrBuyView = null;
        plan1monthView.setOnClickListener(null);
        plan1monthView = null;
        plan3monthView.setOnClickListener(null);
        plan3monthView = null;
        plan6monthView.setOnClickListener(null);
        plan6monthView = null;
        planAlllifeView.setOnClickListener(null);
        planAlllifeView = null;

        this.target = null;
    }
}
