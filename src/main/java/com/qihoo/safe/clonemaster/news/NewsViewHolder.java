/*
 * Common base for the news row holders, so each can be used where a
 * LauncherGridAdapter.LauncherGridViewHolder is expected.
 */
package com.qihoo.safe.clonemaster.news;

import android.view.View;

import com.qihoo.safe.clonemaster.launcher.LauncherGridAdapter;

public class NewsViewHolder extends LauncherGridAdapter.LauncherGridViewHolder {
    public NewsViewHolder(View itemView) {
        super(itemView);
    }
}
