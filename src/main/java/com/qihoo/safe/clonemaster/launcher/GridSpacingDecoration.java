/*
 * Lays out and paints the launcher's app grid separators. getItemOffsets leaves a spacing-sized
 * gap to the left of non-first cells and below every cell, and gives full-span rows no side gaps.
 * onDraw fills the area from the top down to the bottom of the adapter's last item with the frame
 * color, then paints background-colored horizontal and vertical stripes over it so the gaps read
 * as grid lines. It requires a GridLayoutManager and a LauncherGridAdapter on the RecyclerView,
 * since both are cast without checks.
 */
package com.qihoo.safe.clonemaster.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.parallelspace.doubleaccount.clonemasterpro.R;

/**
 * Grid ItemDecoration.
 */
class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;
    private final int backgroundColor;
    private final int frameColor;
    private final Paint paint;
    private final int columns;
    private final int itemHeight;

    GridSpacingDecoration(Context context) {
        spacing = context.getResources().getDimensionPixelSize(R.dimen.app_grid_spacing);
        backgroundColor = ContextCompat.getColor(context, R.color.colorBackgroundLight);
        frameColor = ContextCompat.getColor(context, R.color.app_icon_frame_base_color);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The column count is fixed at 3 here, not read from the layout manager; onDraw uses it to
        // place the vertical stripes.
        columns = 3;
        itemHeight = context.getResources().getDimensionPixelSize(R.dimen.app_grid_item_height);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
        LauncherGridAdapter adapter = (LauncherGridAdapter) parent.getAdapter();
        int itemType = adapter.getItemViewType(parent.getChildAdapterPosition(view));
        int spanCount = layoutManager.getSpanCount();

        final GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();

        if (lp != null) {
            int span = lp.getSpanSize();
            if (span == spanCount) {
                outRect.bottom = 0;
                outRect.right = 0;
                outRect.left = 0;

                // A type-1 full-width row is pushed down by one item height when the base count
                // minus one is no more than the span count, that is, when the grid holds at most
                // one row of other items.
                if (itemType == 1 && adapter.getBaseCount() - 1 <= spanCount) {
                    outRect.top += itemHeight;
                }
            } else {
                // With single-span cells, a span index of 0 is the first column and gets no left
                // gap. Indices 1 and 2 get spacing on the left, matching the vertical stripes
                // drawn in onDraw.
                if (lp.getSpanIndex() / span == 0) {
                    outRect.right = 0;
                    outRect.left = 0;
                } else {
                    outRect.left = spacing;
                    outRect.right = 0;
                }
                outRect.top = 0;
                outRect.bottom = spacing;
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        c.save();
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) parent.getLayoutManager();
        LauncherGridAdapter adapter = (LauncherGridAdapter) parent.getAdapter();

        int firstVisiblePos = linearLayoutManager.findFirstVisibleItemPosition();

        int lastViewIndex = adapter.getLastPosition();

        if (firstVisiblePos <= adapter.getLastPosition()) {

            // The child index assumes children are ordered by adapter position starting at the
            // first visible item. For example, last position 7 and first visible 3 give child 4;
            // the bounds check skips drawing when the last item is off screen.
            int pos = lastViewIndex - firstVisiblePos;
            if (pos >= 0 && pos < parent.getChildCount()) {
                View lastView = parent.getChildAt(pos);
                int parentWidth = parent.getWidth();
                int lastViewBottom = lastView.getBottom();
                paint.setColor(frameColor);
                c.drawRect(0, 0, parentWidth, lastViewBottom, paint);

                paint.setColor(backgroundColor);
                // Stripes run from the last item's bottom upward, each spacing tall, one per row.
                // With bottom 900, itemHeight 200 and spacing 10 they cover 890–900, 680–690,
                // 470–480 and so on until y drops below 0.
                for (int y = lastViewBottom; y >= 0; y -= itemHeight + spacing) {
                    c.drawRect(0, y - spacing, parentWidth, y, paint);
                }


                // Vertical stripes sit at each column boundary. For a canvas width of 900 this is
                // 300 per column, giving stripes at x = 300 and 600.
                int viewItemWidth = c.getWidth() / columns;
                for (int x = 0 + viewItemWidth; x < parentWidth; x += viewItemWidth) {
                    c.drawRect(x, 0, x + spacing, lastViewBottom, paint);
                }
            }
        }
        c.restore();
    }
}
