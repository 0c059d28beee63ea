/*
 * Assigns an AdViewHolder's adFrame from the source view, after the parent binding constructor has
 * run for the same target and source.
 */
package com.qihoo.safe.clonemaster.news;

import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;

import butterknife.internal.Utils;

import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.launcher.LauncherGridAdapter$LauncherGridViewHolder_ViewBinding;

public class AdViewHolder_ViewBinding<T extends AdViewHolder> extends LauncherGridAdapter$LauncherGridViewHolder_ViewBinding<T> {
  @UiThread
  public AdViewHolder_ViewBinding(T target, View source) {
    super(target, source);

    // A required lookup: if the view is missing or is not a ViewGroup, ButterKnife throws instead
    // of leaving adFrame null.
    target.adFrame = Utils.findRequiredViewAsType(source, R.id.adFrame, "field 'adFrame'", ViewGroup.class);
  }
}
