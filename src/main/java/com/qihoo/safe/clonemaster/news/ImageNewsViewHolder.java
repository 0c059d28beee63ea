/*
 * Extends the text row with a thumbnail: after the base bind sets title, source and the tap
 * handler, it picks how Glide loads the media by its type. Images load plainly, GIFs load as
 * animations with source caching, and video or no-media items hide the thumbnail.
 */
package com.qihoo.safe.clonemaster.news;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.parallelspace.doubleaccount.clonemasterpro.R;

public class ImageNewsViewHolder extends BasicNewsViewHolder {
    @BindView(R.id.thumbnail)
    ImageView thumbnail;

    public ImageNewsViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    @Override
    public void bind(News news, @Nullable OnNewsClickListener listener) {
        super.bind(news, listener);
        final Context context = itemView.getContext();
        NewsMedia media = news.media;
        // NO_MEDIA has no case of its own and falls to default together with VIDEO, so the
        // thumbnail becomes GONE.
        switch (media.type) {
            case IMAGE: {
                // Visibility is set again on every bind because a recycled row may have been
                // hidden by an earlier video or no-media item.
                thumbnail.setVisibility(View.VISIBLE);
                Glide.with(context).load(media.contentUrl)
                        .placeholder(R.color.color_place_holder)
                        .into(thumbnail);
                break;
            }

            case GIF: {
                thumbnail.setVisibility(View.VISIBLE);
                // asGif forces animated decoding; DiskCacheStrategy.SOURCE caches the original
                // downloaded bytes rather than resized frames.
                Glide.with(context).load(media.contentUrl)
                        .asGif()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .placeholder(R.color.color_place_holder)
                        .into(thumbnail);
                break;
            }

            case VIDEO:
            default: {
                // GONE removes the thumbnail's space, so the row shrinks to its text.
                thumbnail.setVisibility(View.GONE);
                break;
            }
        }
    }
}
