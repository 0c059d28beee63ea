/*
 * Row holder with a ContentLoadingProgressBar and a message TextView, both bound by ButterKnife
 * and left public so other code can show progress or text directly.
 */
package com.qihoo.safe.clonemaster.news;

import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.parallelspace.doubleaccount.clonemasterpro.R;

public class HasMoreViewHolder extends NewsViewHolder {

    @BindView(R.id.progress)
    public ContentLoadingProgressBar progress;

    @BindView(R.id.message)
    public TextView message;

    public HasMoreViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }
}
