/*
 * Extends the basic binding with the player view, the ConstraintLayout that holds it, the preview
 * image and the play icon, assigning each to the VideoNewsViewHolder after title and source are
 * bound.
 */
package com.qihoo.safe.clonemaster.news;

import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageView;

import butterknife.internal.Utils;

import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.parallelspace.doubleaccount.clonemasterpro.R;

public class VideoNewsViewHolder_ViewBinding<T extends VideoNewsViewHolder> extends BasicNewsViewHolder_ViewBinding<T> {
  @UiThread
  public VideoNewsViewHolder_ViewBinding(T target, View source) {
    super(target, source);

    target.player = Utils.findRequiredViewAsType(source, R.id.player, "field 'player'", SimpleExoPlayerView.class);
    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", ConstraintLayout.class);
    target.preview = Utils.findRequiredViewAsType(source, R.id.preview, "field 'preview'", ImageView.class);
    // playIcon is typed as a plain View, so only its presence is checked, not its class.
    target.playIcon = Utils.findRequiredView(source, R.id.playIcon, "field 'playIcon'");
  }
}
