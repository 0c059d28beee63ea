/*
 * Receives news row events: an item tap, and the feed being switched on or off.
 */
package com.qihoo.safe.clonemaster.news;

public interface OnNewsClickListener {
    void onNewsClick(News news);
    void onNewsToggled(boolean enabled);
}
