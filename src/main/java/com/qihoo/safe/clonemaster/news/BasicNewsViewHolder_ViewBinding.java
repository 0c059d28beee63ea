/*
 * Binds the title and source TextViews of a BasicNewsViewHolder after the parent binding; the
 * image and video row bindings extend this class and add their own views.
 */
package com.qihoo.safe.clonemaster.news;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.facebook.ads.R;
import com.qihoo.safe.clonemaster.launcher.LauncherGridAdapter$LauncherGridViewHolder_ViewBinding;

public class BasicNewsViewHolder_ViewBinding<T extends BasicNewsViewHolder> extends LauncherGridAdapter$LauncherGridViewHolder_ViewBinding<T> {
  @UiThread
  public BasicNewsViewHolder_ViewBinding(T target, View source) {
    super(target, source);

    // Each lookup is required, so a missing view, or one that is not a TextView, throws during
    // binding.
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.source = Utils.findRequiredViewAsType(source, com.parallelspace.doubleaccount.clonemasterpro.R.id.source, "field 'source'", TextView.class);
  }
}
