/*
 * ViewPager that turns one page forward every five seconds while auto slide is on and the owner
 * has called resume. All timing runs through one Runnable on the main looper. schedule always
 * removes any pending post first, so repeated calls never stack up, and it posts again only when
 * both flags are true. The nested Adapter lets subclasses supply page views while it adds and
 * removes them from the pager.
 */
package com.qihoo.safe.clonemaster.launcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager of banner pages that can turn to the next page on its own while resumed.
 */
public class Banner extends ViewPager {
    /**
     * Delay between page turns in milliseconds: 5000 ms, five seconds.
     */
    private static final long SLIDE_INTERVAL = 5000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean autoSlide;
    private boolean resumed;

    private final Runnable slide = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            // With zero or one page there is nothing to turn to, but the timer keeps running.
            if (adapter != null && adapter.getCount() > 1) {
                // Wraps around: with 3 pages, page 2 moves to (2 + 1) % 3 = 0.
                setCurrentItem((getCurrentItem() + 1) % adapter.getCount(), true);
            }
            // Reposts itself, so sliding continues until pause, a detach, or setAutoSlide(false).
            schedule();
        }
    };

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAutoSlide(boolean autoSlide) {
        this.autoSlide = autoSlide;
        schedule();
    }

    public void resume() {
        resumed = true;
        schedule();
    }

    public void pause() {
        resumed = false;
        handler.removeCallbacks(slide);
    }

    private void schedule() {
        handler.removeCallbacks(slide);
        if (autoSlide && resumed) {
            handler.postDelayed(slide, SLIDE_INTERVAL);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the pending slide when the view leaves the window. resumed stays true, but only
        // resume or setAutoSlide schedules it again.
        handler.removeCallbacks(slide);
        super.onDetachedFromWindow();
    }

    /**
     * Pages are plain views made by createItemView.
     */
    public abstract static class Adapter extends PagerAdapter {

        protected abstract View createItemView(ViewGroup container, int position);

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = createItemView(container, position);
            // A view that still has a parent, such as one a subclass reuses, is detached first,
            // because addView throws for a child that already has one.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by its view, which is the object instantiateItem returned.
            return view == object;
        }
    }
}
