/*
 * Attaches the label and icon views to an AppListAdapter.ViewHolder and later releases them. The
 * constructor looks up both required views in the item view and throws if either is missing or of
 * the wrong type. unbind clears them once, and later calls do nothing.
 */
package com.qihoo.safe.clonemaster.appchooser;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.parallelspace.doubleaccount.clonemasterpro.R;

public class AppListAdapter$ViewHolder_ViewBinding<T extends AppListAdapter.ViewHolder> implements Unbinder {
  protected T target;

  @UiThread
  public AppListAdapter$ViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.label = Utils.findRequiredViewAsType(source, R.id.label, "field 'label'", TextView.class);
    target.icon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'icon'", ImageView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) {
      return;
    }
    target.label = null;
    target.icon = null;
    this.target = null;
  }
}
