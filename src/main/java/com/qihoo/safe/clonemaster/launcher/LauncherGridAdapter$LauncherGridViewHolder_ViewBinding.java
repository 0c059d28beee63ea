/*
 * Binds the content view that every launcher grid holder shares, after the app list ViewHolder
 * binding has run. The icon and section holder bindings extend this one, so content is set before
 * their own fields.
 */
package com.qihoo.safe.clonemaster.launcher;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.Utils;

import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.appchooser.AppListAdapter$ViewHolder_ViewBinding;

public class LauncherGridAdapter$LauncherGridViewHolder_ViewBinding<T extends LauncherGridAdapter.LauncherGridViewHolder> extends AppListAdapter$ViewHolder_ViewBinding<T> {
  @UiThread
  public LauncherGridAdapter$LauncherGridViewHolder_ViewBinding(T target, View source) {
    super(target, source);

    target.content = Utils.findRequiredView(source, R.id.content, "field 'content'");
  }
}
