/*
 * Binds LauncherGridFragment's scroll-to-top button: the constructor finds the required view,
 * casts it into mScrollToTop and routes its debounced clicks to scrollToTop, and unbind clears the
 * field and click listener after the base class unbinds.
 */
package com.qihoo.safe.clonemaster.launcher;

import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.appchooser.AppListFragment_ViewBinding;

public class LauncherGridFragment_ViewBinding<T extends LauncherGridFragment> extends AppListFragment_ViewBinding<T> {
  private View scrollToTopView;

  @UiThread public LauncherGridFragment_ViewBinding(final T target, View source) {
    super(target, source);
    // findRequiredView fails with this description if the layout has no view with that id.
    View view = Utils.findRequiredView(source, R.id.scrollToTop, "field 'mScrollToTop' and method 'scrollToTop'");
    target.mScrollToTop = Utils.castView(view, R.id.scrollToTop, "field 'mScrollToTop'", FloatingActionButton.class);
    scrollToTopView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.scrollToTop();
      }
    });
  }

  @Override public void unbind() {
    T target = this.target;
    if (target == null) {
      return;
    }
    target.mScrollToTop = null;
    super.unbind();
    scrollToTopView.setOnClickListener(null);
    scrollToTopView = null;
  }
}
