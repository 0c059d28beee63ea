/*
 * Draws one dot per page of a ViewPager's adapter, centered in the view. As the pager scrolls, the
 * dot being left and the dot being approached are widened and color-blended in proportion to the
 * scroll offset. setupWithViewPager hooks page and adapter listeners into the pager. The adapter's
 * data-set observer keeps pageCount current and triggers a new layout, while scroll callbacks
 * update scrollPosition, scrollNextPosition and scrollOffset, which onDraw turns into dot widths
 * and colors. The measured size comes from the indicator drawable's intrinsic size, the gap and
 * the selected scale.
 */
package com.qihoo.safe.clonemaster.launcher;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.ResourceIds;

/**
 * Paged dot indicator
 */
public class ViewPagerPageIndicator extends View {
    // Color transition curves for the current page and for the other pages
    private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
    /**
     * With the default factors these map t to 1-(1-t)² and t², so at t = 0.5 the current page's
     * dot is 75% toward the selected color while another page's dot is only 25%.
     */
    private static final Interpolator accelerateInterpolator = new AccelerateInterpolator();
    private PageChangeListener pageListener = new PageChangeListener(); // Listens for page scroll and selection events
    private DataSetObserver dataSetObserver = new DataSetObserver() { // Listen to changes in the data/adapter dataset
        @Override
        public void onChanged() {
            updatePageCount();
        }

        @Override
        public void onInvalidated() {
            updatePageCount();
        }
    };
    // Listens for the pager taking another adapter
    private ViewPager.OnAdapterChangeListener adapterListener = new ViewPager.OnAdapterChangeListener() {
        @Override
        public void onAdapterChanged(@NonNull ViewPager viewPager, @Nullable PagerAdapter adapter, @Nullable PagerAdapter newAdapter) {
            // The new adapter is read back from the pager rather than from the callback argument;
            // setPagerAdapter then moves the data-set observer to it.
            setPagerAdapter(viewPager.getAdapter());
        }
    };

    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private int pageCount = 0;
    /**
     * These three fields hold the last scroll callback: the page on the left of the scroll, the
     * page being scrolled toward, and the fraction between them. When idle, both positions are the
     * current page and the offset is 0.
     */
    private int scrollPosition;
    private int scrollNextPosition;
    private float scrollOffset;
    private int unselectedColor;
    private int selectedColor;
    private int indicatorGap;
    private Drawable indicator;
    private float selectedScale = 1.0F;
    /**
     * This is the pager's selected page. It chooses which interpolator blends each dot's color and
     * is independent of the scroll state.
     */
    private int currentPage;

    public ViewPagerPageIndicator(Context context) {
        this(context, null);
    }

    public ViewPagerPageIndicator(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewPagerPageIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Values come from the XML attributes or the ViewPagerPageIndicatorStyle default. Colors
        // default to 0, which is fully transparent, and the gap defaults to 0.
        TypedArray array = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.ViewPagerPageIndicator, defStyleAttr, R.style.ViewPagerPageIndicatorStyle);

        // Load attributes
        setIndicator(array.getDrawable(R.styleable.ViewPagerPageIndicator_pageIndicatorDrawable));
        setIndicatorSelectedScale(array.getFloat(R.styleable.ViewPagerPageIndicator_pageIndicatorSelectedScale, 1.0F));
        setIndicatorGap(array.getDimensionPixelSize(R.styleable.ViewPagerPageIndicator_pageIndicatorGap, 0));
        setColors(array.getColor(R.styleable.ViewPagerPageIndicator_pageIndicatorSelectedColor, 0),
                array.getColor(R.styleable.ViewPagerPageIndicator_pageIndicatorUnselectedColor, 0));

        array.recycle();
    }

    /**
     * The indicator, scale and gap setters request a layout because they change the measured size;
     * setColors only needs a redraw.
     */
    public void setIndicator(Drawable indicator) {
        this.indicator = indicator;
        requestLayout();
    }

    public void setIndicatorSelectedScale(float ratio) {
        this.selectedScale = ratio;
        requestLayout();
    }

    public void setIndicatorGap(int gap) {
        indicatorGap = gap;
        requestLayout();
    }

    public void setColors(int selectedColor, int unselectedColor) {
        this.selectedColor = selectedColor;
        this.unselectedColor = unselectedColor;
        invalidate();
    }

    private void setScrollState(int scrollPosition, int scrollNextPosition, float scrollOffset) {
        this.scrollPosition = scrollPosition;
        this.scrollNextPosition = scrollNextPosition;
        this.scrollOffset = scrollOffset;
        invalidate();
    }

    public void setupWithViewPager(ViewPager view) {
        // Remove listener if setupWithViewPager() was already called before
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
            viewPager.removeOnAdapterChangeListener(adapterListener);
        }

        viewPager = view;
        // The current page is synced before the adapter is attached, so the first draw after setup
        // highlights the right dot.
        syncCurrentPage();

        setPagerAdapter(view.getAdapter());
        view.addOnPageChangeListener(pageListener);
        view.addOnAdapterChangeListener(adapterListener);
        viewPager = view;
        requestLayout();
    }

    /**
     * Set {@link #currentPage} to match the ViewPager's current item
     */
    private void syncCurrentPage() {
        setCurrentPage(viewPager.getCurrentItem());
    }

    private void setPagerAdapter(PagerAdapter adapter) {
        // Passing the same adapter again does nothing, which keeps the observer from being
        // registered twice on one adapter.
        if (pagerAdapter != adapter) {
            if (pagerAdapter != null) {
                pagerAdapter.unregisterDataSetObserver(dataSetObserver);
            }

            if (adapter != null) {
                adapter.registerDataSetObserver(dataSetObserver);
            }

            pagerAdapter = adapter;
            updatePageCount();
        }
    }

    private void updatePageCount() {
        if (pagerAdapter != null) {
            pageCount = pagerAdapter.getCount();
        } else {
            pageCount = 0;
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentWidth = getContentWidth();
        int contentHeight = getContentHeight();

        // Calculate the dimensions the standalone indicator wants to be
        int desiredWidth = contentWidth + getPaddingLeft() + getPaddingRight();
        int desiredHeight = contentHeight + getPaddingTop() + getPaddingBottom();

        int measuredWidth;
        int measuredHeight;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            // The calling component set a specific measurement:
            //  Just use the measurement provided to us.
            measuredWidth = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // The best size is the smallest of the two:
            //  Our desired size vs the maximum layout bounds given to us.
            measuredWidth = Math.min(desiredWidth, widthSize);
        } else {
            // UNSPECIFIED mode takes the full desired size.
            measuredWidth = desiredWidth;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            measuredHeight = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            measuredHeight = Math.min(desiredHeight, heightSize);
        } else {
            measuredHeight = desiredHeight;
        }

        // Report our final dimensions.
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    private int getRawDotWidth() {
        return indicator != null ? indicator.getIntrinsicWidth() : 0;
    }

    private int getRawDotHeight() {
        return indicator != null ? indicator.getIntrinsicHeight() : 0;
    }

    /**
     * Returns the width required to render the pagination indicator
     */
    private int getContentWidth() {
        // The width is sized for every dot at its raw size plus a gap, except one dot drawn at the
        // selected scale. For 4 pages, a dot width of 10, a gap of 6 and a scale of 1.5 this is
        // 3·16 + 15 = 63.
        return (pageCount - 1) * (getRawDotWidth() + indicatorGap) + (int) (getRawDotWidth() * selectedScale);
    }

    /**
     * Returns the height required to render the pagination indicator
     */
    private int getContentHeight() {
        // With no pages the height is 0, so the view collapses vertically.
        return pageCount == 0 ? 0 : getRawDotHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Available space
        int containerWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int containerHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

        int contentWidth = getContentWidth();
        int contentHeight = getContentHeight();

        // The dot row is centered inside the padded area using integer halves.
        int originX = (containerWidth - contentWidth) / 2 + getPaddingLeft();
        int originY = (containerHeight - contentHeight) / 2 + getPaddingTop();

        // Rendering
        int rawDotWidth = getRawDotWidth();
        // scalePadding is the extra width fraction for a fully selected dot; a scale of 1.5 gives
        // 0.5.
        float scalePadding = selectedScale - 1;

        int saveCount = canvas.save();
        canvas.translate(originX, originY);

        for (int i = 0; i < pageCount; ++i) {
            float selectedPercent ;
            // The page being left gets 1 - offset and the next page gets offset; when idle both
            // are the same index and the first branch gives it 1. With offset 0.4, a raw width of
            // 10 and a scale of 1.5, the widths are 10·(1 + 0.5·0.6) = 13 and 10·(1 + 0.5·0.4) =
            // 12.
            if (i == scrollPosition) {
                selectedPercent = 1 - scrollOffset;
            } else if (i == scrollNextPosition) {
                selectedPercent = scrollOffset;
            } else {
                selectedPercent = 0;
            }

            // The width of the current dot
            int dotWidth = (int) (rawDotWidth * (1 + scalePadding * selectedPercent));

            // Calculate masked color
            int dotColor ;
            // The selected page keeps its color longer while scrolling away, and an incoming page
            // picks up color late, so mid-scroll the two dots are not equally tinted.
            if (i == currentPage) {
                dotColor = ColorUtils.blendARGB(unselectedColor, selectedColor, decelerateInterpolator.getInterpolation(selectedPercent));
            } else {
                dotColor = ColorUtils.blendARGB(unselectedColor, selectedColor, accelerateInterpolator.getInterpolation(selectedPercent));
            }

            // Each dot is stretched horizontally to its computed width and uses the full content
            // height.
            indicator.setBounds(0, 0, dotWidth, contentHeight);
            // SRC_IN recolors the drawable's opaque pixels with the blended color, keeping the
            // dot's shape.
            indicator.setColorFilter(dotColor, PorterDuff.Mode.SRC_IN);
            indicator.draw(canvas);
            // Advancing by the actual dot width lets a widened dot push the rest right. Because
            // the two selected percents add to 1, the widths still total the content width, apart
            // from rounding (13 + 12 = 15 + 10).
            canvas.translate(dotWidth + indicatorGap, 0);
        }
        canvas.restoreToCount(saveCount);
    }

    private void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        invalidate();
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        private int scrollState = ViewPager.SCROLL_STATE_IDLE;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Rounding up makes the next position equal the current one at offset 0. Position 2
            // with offset 0.3 gives 3.
            int nextPos = (int) Math.ceil(position + positionOffset);
            setScrollState(position, nextPos, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // A selection made while idle, such as a jump without dragging, gets no scroll
            // callbacks, so the scroll state is reset here to give the new page the full selected
            // width.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                int currentPos = viewPager.getCurrentItem();
                setScrollState(currentPos, currentPos, 0);
            }
            setCurrentPage(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;

            // Reset scrollOffset when settling is complete
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                // When settling ends, any fractional offset from the last scroll callback is
                // cleared, so the current page's dot rests at full selected width and color.
                int currentPos = viewPager.getCurrentItem();
                setScrollState(currentPos, currentPos, 0);
            }
        }
    }
}
