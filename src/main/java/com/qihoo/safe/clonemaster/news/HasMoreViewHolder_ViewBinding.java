/*
 * Assigns the progress bar and message text of a HasMoreViewHolder from the source view once the
 * parent binding has run; each lookup must find a view of the stated type.
 */
package com.qihoo.safe.clonemaster.news;

import android.support.annotation.UiThread;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.launcher.LauncherGridAdapter$LauncherGridViewHolder_ViewBinding;

public class HasMoreViewHolder_ViewBinding<T extends HasMoreViewHolder> extends LauncherGridAdapter$LauncherGridViewHolder_ViewBinding<T> {
  @UiThread
  public HasMoreViewHolder_ViewBinding(T target, View source) {
    super(target, source);

    // The type is checked, so a plain ProgressBar with this id in the layout would make binding
    // throw.
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ContentLoadingProgressBar.class);
    // Required lookup as well: a missing message view, or one that is not a TextView, throws.
    target.message = Utils.findRequiredViewAsType(source, android.support.design.R.id.message, "field 'message'", TextView.class);
  }
}
