/*
 * Adds the row button to the base view-holder binding. After the parent binds its own views, the
 * button is looked up as optional, so a layout without R.id.button leaves it null.
 */
package com.qihoo.safe.clonemaster.installer;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.internal.Utils;

import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.appchooser.AppListAdapter$ViewHolder_ViewBinding;

public class AppInstallerAdapter$AppInstallerViewHolder_ViewBinding<T extends
    AppInstallerAdapter.AppInstallerViewHolder> extends AppListAdapter$ViewHolder_ViewBinding<T> {
  @UiThread
  public AppInstallerAdapter$AppInstallerViewHolder_ViewBinding(T holder, View source) {
    super(holder, source);

    holder.button = Utils.findOptionalViewAsType(source, R.id.button, "field 'button'", Button.class);
  }
}
