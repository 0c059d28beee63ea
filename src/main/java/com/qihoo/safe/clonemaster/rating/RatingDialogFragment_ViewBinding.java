/*
 * Binds RatingDialogFragment's three view fields and wires the next button to showRating; unbind
 * undoes all of it and may run only once.
 */
package com.qihoo.safe.clonemaster.rating;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RatingBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.parallelspace.doubleaccount.clonemasterpro.R;

public class RatingDialogFragment_ViewBinding<T extends RatingDialogFragment> implements Unbinder {
  protected T target;

  private View nextButton;

  @UiThread
  public RatingDialogFragment_ViewBinding(T target, View source) {
    this.target = target;

    // Each required lookup throws if the id is missing from source, and the message names the
    // field or method that needed it.
    target.mRatingBar = Utils.findRequiredViewAsType(source, R.id.rating, "field 'mRatingBar'", RatingBar.class);
    target.mStep1 = Utils.findRequiredView(source, R.id.step1, "field 'mStep1'");
    target.mStep2 = Utils.findRequiredView(source, R.id.step2, "field 'mStep2'");
    nextButton = Utils.findRequiredView(source, R.id.next, "method 'showRating'");
    // The debouncing listener ignores rapid repeat clicks, so a double tap does not start two
    // overlapping slide animations.
    nextButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showRating();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws instead of doing nothing, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mRatingBar = null;
    target.mStep1 = null;
    target.mStep2 = null;

    nextButton.setOnClickListener(null);
    nextButton = null;

    this.target = null;
  }
}
