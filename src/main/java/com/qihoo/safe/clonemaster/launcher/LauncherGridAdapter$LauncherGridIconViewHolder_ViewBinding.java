/*
 * Binds the icon view holder's iconFrame view by id, after the parent binding has filled the
 * holder's shared fields; Utils.findRequiredView throws if the item view has no such id.
 */
package com.qihoo.safe.clonemaster.launcher;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.Utils;

import com.parallelspace.doubleaccount.clonemasterpro.R;

public class LauncherGridAdapter$LauncherGridIconViewHolder_ViewBinding<T extends LauncherGridAdapter.LauncherGridIconViewHolder> extends LauncherGridAdapter$LauncherGridViewHolder_ViewBinding<T> {
  @UiThread
  public LauncherGridAdapter$LauncherGridIconViewHolder_ViewBinding(T target, View source) {
    super(target, source);

    target.iconFrame = Utils.findRequiredView(source, R.id.iconFrame, "field 'iconFrame'");
  }
}
