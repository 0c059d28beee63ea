/*
 * Attaches the fragment's required RecyclerView from the inflated root and throws if it is
 * missing. unbind clears that field and the target once, and a second call does nothing.
 */
package com.qihoo.safe.clonemaster.appchooser;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.parallelspace.doubleaccount.clonemasterpro.R;

public class AppListFragment_ViewBinding<T extends AppListFragment> implements Unbinder {
  protected T target;

  @UiThread
  public AppListFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) {
      return;
    }
    target.recyclerView = null;
    this.target = null;
  }
}
