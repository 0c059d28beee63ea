/*
 * Connects AppInstallerActivity to its content view by filling its six view fields from source,
 * each checked against its expected type. The fab and the done button get debouncing listeners
 * that ignore rapid repeat clicks and call chooseApkFile and onDoneClick. Those two views are kept
 * so unbind can detach their listeners. unbind nulls every field and may run only once, throwing
 * on a second call.
 */
package com.qihoo.safe.clonemaster.installer;

import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.common.ui.HintSearchBox;

public class AppInstallerActivity_ViewBinding<T extends AppInstallerActivity> implements Unbinder {
  protected T target;

  private View fabView;

  private View doneView;

  @UiThread
  public AppInstallerActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Every view here is required, so binding fails, naming the field, if the layout lacks the
    // view or the view has another type.
    target.mTabs = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabs'", TabLayout.class);
    target.mPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mPager'", ViewPager.class);
    view = Utils.findRequiredView(source, R.id.fab, "field 'mFab' and method 'chooseApkFile'");
    target.mFab = Utils.castView(view, R.id.fab, "field 'mFab'", FloatingActionButton.class);
    fabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.chooseApkFile();
      }
    });
    target.mSearchBox = Utils.findRequiredViewAsType(source, R.id.searchbox, "field 'mSearchBox'", HintSearchBox.class);
    target.mDoneRl = Utils.findRequiredViewAsType(source, R.id.done_rl, "field 'mDoneRl'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.done, "field 'mDone' and method 'onDoneClick'");
    target.mDone = Utils.castView(view, R.id.done, "field 'mDone'", Button.class);
    doneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDoneClick();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTabs = null;
    target.mPager = null;
    target.mFab = null;
    target.mSearchBox = null;
    target.mDoneRl = null;
    target.mDone = null;

    fabView.setOnClickListener(null);
    fabView = null;
    doneView.setOnClickListener(null);
    doneView = null;

    // The target reference is dropped last, after the fields it owns have been cleared.
    this.target = null;
  }
}
