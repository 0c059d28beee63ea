/*
 * Shows a news item's title and source in a list row and sends row taps to an optional listener.
 * bind fills both text views through setTextOrHide and sets a new click handler on each call,
 * replacing the one left by any earlier item on a recycled row.
 */
package com.qihoo.safe.clonemaster.news;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.core.CoreConfig;

public class BasicNewsViewHolder extends NewsViewHolder {
    @BindView(R.id.title)
    TextView title;

    @BindView(R.id.source)
    TextView source;

    public BasicNewsViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    /**
     * Uses GONE rather than INVISIBLE so an empty field takes no space; null and "" both count as
     * empty.
     */
    private static void setTextOrHide(TextView tv, String msg) {
        tv.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
        tv.setText(msg);
    }

    public void bind(final News news, @Nullable final OnNewsClickListener listener) {
        setTextOrHide(title, news.title);

        String sourceText = news.source;
        if (CoreConfig.isHostDebuggable()) {
            // In debuggable host builds, the media type and content URL are appended on a second
            // line; a null source becomes the text "null" here.
            sourceText += "\n <" + news.media.type.name() + "> " + news.media.contentUrl;
        }
        setTextOrHide(source, sourceText);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; with none, taps on the row do nothing.
                if (listener != null) {
                    listener.onNewsClick(news);
                }
            }
        });
    }
}
