/*
 * Connects GuideDialogFragment to its inflated view by storing the two rows in the fragment's
 * fields. Their clicks go to showVideo1 and showVideo2 through debouncing listeners that drop
 * rapid repeat clicks. The row views are kept so unbind can detach the listeners and clear every
 * reference, and unbind may run only once.
 */
package com.qihoo.safe.clonemaster.guide;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.parallelspace.doubleaccount.clonemasterpro.R;

public class GuideDialogFragment_ViewBinding<T extends GuideDialogFragment> implements Unbinder {
  protected T target;

  private View video1View;

  private View video2View;

  @UiThread
  public GuideDialogFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // This view is required, so binding fails here if the layout has no video_1 row, and the error
    // message names both the field and the method that needed it.
    view = Utils.findRequiredView(source, R.id.video_1, "field 'video_1' and method 'showVideo1'");
    target.video_1 = Utils.castView(view, R.id.video_1, "field 'video_1'", LinearLayout.class);
    video1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showVideo1();
      }
    });
    view = Utils.findRequiredView(source, R.id.video_2, "field 'video_2' and method 'showVideo2'");
    target.video_2 = Utils.castView(view, R.id.video_2, "field 'video_2'", LinearLayout.class);
    video2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showVideo2();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.video_1 = null;
    target.video_2 = null;

    video1View.setOnClickListener(null);
    video1View = null;
    video2View.setOnClickListener(null);
    video2View = null;
  }
}
