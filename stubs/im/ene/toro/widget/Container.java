// Stand-in for toro's im.ene.toro.widget.Container (a RecyclerView that drives its rows' players), not served by any registry.
package im.ene.toro.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import im.ene.toro.ToroPlayer;

/**
 * When scrolling stops, rows that want to play are set up and started and the others paused;
 * a row leaving the screen is released.
 */
public class Container extends RecyclerView {

    public Container(Context context) {
        super(context);
    }

    public Container(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public Container(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        for (int i = 0; i < getChildCount(); i++) {
            ViewHolder holder = getChildViewHolder(getChildAt(i));
            if (!(holder instanceof ToroPlayer)) {
                continue;
            }
            ToroPlayer player = (ToroPlayer) holder;
            player.onContainerScrollStateChange(this, state);
            if (state != SCROLL_STATE_IDLE) {
                continue;
            }
            if (player.wantsToPlay()) {
                if (!player.isPlaying()) {
                    player.initialize(this, player.getCurrentPlaybackInfo());
                    player.play();
                }
            } else if (player.isPlaying()) {
                player.pause();
            }
        }
    }

    @Override
    public void onChildDetachedFromWindow(View child) {
        super.onChildDetachedFromWindow(child);
        ViewHolder holder = getChildViewHolder(child);
        if (holder instanceof ToroPlayer) {
            ((ToroPlayer) holder).release();
        }
    }
}
