/*
 * Holds the ad slot of a news row: ButterKnife binds the public adFrame from the row view so ad
 * content can be placed into it.
 */
package com.qihoo.safe.clonemaster.news;

import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.parallelspace.doubleaccount.clonemasterpro.R;

public class AdViewHolder extends NewsViewHolder {

    @BindView(R.id.adFrame)
    public ViewGroup adFrame;

    public AdViewHolder(View itemView) {
        super(itemView);
        // Binding happens after super so the base holder is set up before adFrame is assigned.
        ButterKnife.bind(this, itemView);
    }

}
