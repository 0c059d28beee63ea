/*
 * Binds MainActivity's three view fields to views found under the given source view, failing with
 * an error that names the field if any view is missing. unbind nulls those fields and drops the
 * target.
 */
package com.qihoo.safe.clonemaster;

import android.support.annotation.UiThread;
import android.support.design.widget.AppBarLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.launcher.Banner;

public class MainActivity_ViewBinding<T extends MainActivity> implements Unbinder {
  protected T target;

  @UiThread
  public MainActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mAppBarLayout = Utils.findRequiredViewAsType(source, R.id.app_bar_layout, "field 'mAppBarLayout'", AppBarLayout.class);
    target.mLaunchInstruction = Utils.findRequiredView(source, R.id.launch_instruction, "field 'mLaunchInstruction'");
    target.mBanner = Utils.findRequiredViewAsType(source, R.id.banner, "field 'mBanner'", Banner.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind call finds the target already null and returns without touching the fields.
    if (target == null) {
      return;
    }
    target.mAppBarLayout = null;
    target.mLaunchInstruction = null;
    target.mBanner = null;
    this.target = null;
  }
}
