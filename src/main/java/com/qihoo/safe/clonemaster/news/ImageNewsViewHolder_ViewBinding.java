/*
 * Adds the thumbnail ImageView to the bindings that BasicNewsViewHolder_ViewBinding makes, so one
 * constructor call fills title, source and thumbnail; a missing thumbnail view throws.
 */
package com.qihoo.safe.clonemaster.news;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.internal.Utils;

import com.parallelspace.doubleaccount.clonemasterpro.R;

public class ImageNewsViewHolder_ViewBinding<T extends ImageNewsViewHolder> extends BasicNewsViewHolder_ViewBinding<T> {
  @UiThread
  public ImageNewsViewHolder_ViewBinding(T target, View source) {
    super(target, source);

    target.thumbnail = Utils.findRequiredViewAsType(source, R.id.thumbnail, "field 'thumbnail'", ImageView.class);
  }
}
