/*
 * Grid layout manager whose smooth scroll caps the distance used to time each scroll, so long
 * scrolls run no slower per step than a 3000-pixel one.
 */
package com.qihoo.safe.clonemaster.launcher;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

public class LauncherLayoutManager extends GridLayoutManager {

    public LauncherLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    // manipulate speed of smooth scroller

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // The direction comes from the grid's own scroll vector for the target.
                return LauncherLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // The default per-pixel speed is kept unchanged.
                return super.calculateSpeedPerPixel(displayMetrics);
            }

            @Override
            protected int calculateTimeForScrolling(int dx) {
                // For example, a 9000-pixel distance is timed as if it were 3000, while distances
                // up to 3000 keep their own time.
                return super.calculateTimeForScrolling(dx > 3 * 1000 ? 3 * 1000 : dx);
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
