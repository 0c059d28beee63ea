/*
 * Lock screen view that scrolls its own content horizontally: a negative scrollX moves the content
 * right, and reaching unlockPosition (minus the width) reports onUnlock. Horizontal drags are
 * intercepted from children and fed to a GestureDetector, and on release handleFling picks between
 * animating to unlock, animating back to rest, or springing back. The shortcut icon has its own
 * touch listener that blocks that interception while it is pressed, animates scale and tint, and
 * posts a delayed launch when thrown upward. Shimmer runs only while the view and its window are
 * visible. Both gestures report through one weakly held listener.
 */
package com.qihoo.safe.common.lockscreen;

import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Px;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.support.v4.widget.ScrollerCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.qihoo.safe.common.lockscreen.ad.AdView;
import com.qihoo.safe.common.lockscreen.widget.DragRippleView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * 锁屏View
 *
 * Lock screen with two gestures. A horizontal drag slides the whole view to the right to
 * unlock. Dragging the shortcut icon upward launches the shortcut.
 */
public class LockscreenView extends ConstraintLayout {

    private static final String TAG = LockscreenView.class.getSimpleName();

    private FrameLayout adContainer;
    private ShimmerFrameLayout shimmerLayout;
    private ImageView shortcutView;
    private DragRippleView rippleView;

    private ValueAnimator scaleAnimator;
    private boolean shimmering;

    private GestureDetectorCompat gestureDetector;
    private ScrollerCompat scroller;

    private int maxFlingVelocity;
    private int touchSlop;
    /**
     * X of the last ACTION_DOWN seen in onInterceptTouchEvent, used to measure horizontal travel
     * against touchSlop.
     */
    private float downX;

    /**
     * Set to minus the width in onSizeChanged, so unlocking means the content has slid one full
     * width to the right.
     */
    private int unlockPosition;
    /**
     * Set only when a release chooses to unlock; scrollTo fires onUnlock once when the scroll
     * reaches unlockPosition and then clears it, and onDown clears it if the user touches again
     * first.
     */
    private boolean pendingUnlock;
    /**
     * True while the shortcut icon is pressed, so the parent does not steal its gesture for the
     * unlock drag.
     */
    private boolean touchBlocked;

    /**
     * Starts as an empty reference so the launch and unlock paths can call get() without a null
     * check on the reference itself.
     */
    private WeakReference<AppShortcutLaunchListener> listenerRef = new WeakReference<>(null);
    /**
     * Reads the listener at run time rather than at post time, so a listener replaced or collected
     * during the delay is honoured.
     */
    private final Runnable launchRunnable = new Runnable() {

        @Override
        public void run() {
            AppShortcutLaunchListener listener = listenerRef.get();
            if (listener != null) {
                listener.onShortcutLaunch();
            }
        }
    };

    public void setOnAppShortcutLaunchListener(AppShortcutLaunchListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * All constructors reset the two gesture flags; views and gesture objects are set up later in
     * onFinishInflate.
     */
    public LockscreenView(Context context) {
        super(context, null, 0);
        pendingUnlock = false;
        touchBlocked = false;
    }

    public LockscreenView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        pendingUnlock = false;
        touchBlocked = false;
    }

    public LockscreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        pendingUnlock = false;
        touchBlocked = false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
        initScrollAndGesture();
    }

    private void initViews() {
        shimmerLayout = findViewById(ResourceIds.IdRes.lockscreen_unlock);
        shortcutView = findViewById(ResourceIds.IdRes.lockscreen_shortcut);
        rippleView = findViewById(ResourceIds.IdRes.lockscreen_ripple);
        adContainer = findViewById(ResourceIds.IdRes.lockscreen_ad);

        // View.setAssistBlocked is looked up reflectively; if the method is absent or the call
        // fails the stack trace is printed and inflation continues.
        setViewAssistBlocked(this, true);
    }

    private void setViewAssistBlocked(View v, boolean isBlock) {
        try {
            Method method = View.class.getMethod("setAssistBlocked", boolean.class);
            method.invoke(v, isBlock);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Animates a progress value between 0 (rest) and 1 (pressed) that drives both scale and tint.
     */
    private void animateShortcut(boolean press) {
        float startValue = 0f;
        if (scaleAnimator != null) {
            // Starting from the previous animator's current value avoids a jump: releasing at
            // progress 0.6 animates 0.6 back to 0 instead of restarting from 0.
            startValue = (float) scaleAnimator.getAnimatedValue();
            scaleAnimator.cancel();
        }
        final float endValue = press ? 1f : 0f;
        // With base and parent base both 1, getFraction returns the resource's fraction as a plain
        // scale factor.
        final float restScale = getResources().getFraction(ResourceIds.DimenRes.lockscreen_shortcut_scale_rest, 1, 1);
        final float activeScale = getResources().getFraction(ResourceIds.DimenRes.lockscreen_shortcut_scale_active, 1, 1);
        final int restColor = ContextCompat.getColor(getContext(), ResourceIds.ColorRes.lockscreen_shortcut_tint_color_rest);
        final int activeColor = ContextCompat.getColor(getContext(), ResourceIds.ColorRes.lockscreen_shortcut_tint_color_active);
        final FloatEvaluator floatEvaluator = new FloatEvaluator();
        final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
        scaleAnimator = ValueAnimator.ofFloat(startValue, endValue);
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                float scale = floatEvaluator.evaluate(value, restScale, activeScale);
                shortcutView.setScaleX(scale);
                shortcutView.setScaleY(scale);
                int nextColor = (int) argbEvaluator.evaluate(value, restColor, activeColor);
                // Tinting works because setShortcut installed a DrawableCompat-wrapped drawable.
                DrawableCompat.setTint(shortcutView.getDrawable(), nextColor);
            }
        });
        scaleAnimator.start();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Both visibility callbacks drive shimmer, so it stops when either the view or its window
        // is hidden.
        setShimmering(visibility == VISIBLE);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        setShimmering(visibility == VISIBLE);
    }

    void startShimmer() {
        setShimmering(true);
    }

    void stopShimmer() {
        setShimmering(false);
    }

    void setShimmering(boolean shimmering) {
        // Guarded so repeated calls with the same value neither restart the animation nor reset
        // the ripple.
        if (shimmering != this.shimmering) {
            this.shimmering = shimmering;
            if (shimmering) {
                shimmerLayout.startShimmerAnimation();
            } else {
                shimmerLayout.stopShimmerAnimation();
                rippleView.reset();
            }
        }
    }

    public void setShortcut(String name, Drawable icon) {
        shortcutView.setContentDescription(name);

        // Wrapping first lets DrawableCompat.setTint in animateShortcut tint the icon.
        Drawable wrapDrawable = DrawableCompat.wrap(icon);
        shortcutView.setImageDrawable(wrapDrawable);
        shortcutView.setOnTouchListener(new OnTouchListener() {

            PointF downPoint = new PointF();
            // One tracker per listener, so calling setShortcut again creates a new listener with
            // its own tracker.
            VelocityTracker velocityTracker = VelocityTracker.obtain();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean threwUpBeyond = false;

                final float x = event.getX();
                final float y = event.getY();

                switch (MotionEventCompat.getActionMasked(event)) {
                    case MotionEvent.ACTION_DOWN:
                        velocityTracker.clear();
                        velocityTracker.addMovement(event);
                        rippleView.startPress(x, y);
                        animateShortcut(true);
                        downPoint.set(x, y);
                        // Blocks onInterceptTouchEvent so a sideways drag on the icon is not taken
                        // over as an unlock drag.
                        setTouchBlocked(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        velocityTracker.addMovement(event);
                        rippleView.onDrag(x, y);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Velocities come out in pixels per second and are then divided by the
                        // maximum fling velocity, giving values roughly in minus one to one.
                        velocityTracker.computeCurrentVelocity(1000);
                        float maximumFlingVelocity = ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity();
                        float xVelocity = 0;
                        float yVelocity = 0;
                        int pointerIndex = event.getActionIndex();
                        // Guards against an action index outside the pointers; in that case both
                        // velocities stay 0 and only the distance test can launch.
                        if (pointerIndex >= 0 && pointerIndex < event.getPointerCount()) {
                            int pointerId = event.getPointerId(pointerIndex);
                            xVelocity = VelocityTrackerCompat.getXVelocity(velocityTracker, pointerId) / maximumFlingVelocity;
                            yVelocity = VelocityTrackerCompat.getYVelocity(velocityTracker, pointerId) / maximumFlingVelocity;
                        }

                        // Launches when moving up-left with either normalized component below
                        // -0.33, or when vertical travel in either direction exceeds a third of
                        // this view's height. With a maximum of 8000 px/s, vy -3000 gives -0.375
                        // and vx -100 gives -0.0125, so it launches; on a 1920 px view a 640 px
                        // drag also launches.
                        if ((xVelocity < 0 && yVelocity < 0 && (xVelocity < -0.33f || yVelocity < -0.33f))
                                || Math.abs(downPoint.y - y) > getMeasuredHeight() * 0.33f) {
                            threwUpBeyond = true;
                        }

                        rippleView.setRippleActive(threwUpBeyond);
                        animateShortcut(false);
                        if (threwUpBeyond) {
                            // The launch is delayed so the release animation and ripple can play
                            // first.
                            postLaunchDelayed();
                        }
                        // Unblocked on both UP and CANCEL, so the horizontal unlock drag works
                        // again after any release.
                        setTouchBlocked(false);
                        break;
                }

                // Consumes every event so the icon keeps receiving the whole gesture.
                return true;
            }
        });
    }

    public void setAdvView(AdView adView) {
        adContainer.removeAllViews();
        if (adView != null) {
            // A view can have only one parent, so the ad view is detached from any previous
            // container before being added.
            if (adView.getParent() != null) {
                ViewGroup parent = (ViewGroup) adView.getParent();
                parent.removeView(adView);
            }
            ConstraintLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            adContainer.addView(adView, params);
        }
    }

    private void postLaunchDelayed() {
        // Removing any pending launch first means several quick throws produce a single
        // onShortcutLaunch.
        removeCallbacks(launchRunnable);
        postDelayed(launchRunnable, getResources().getInteger(android.R.integer.config_mediumAnimTime));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Keeps the ripple centred on the shortcut icon after every layout; integer division
        // rounds the centre down.
        rippleView.setCenter((shortcutView.getLeft() + shortcutView.getRight()) / 2, (shortcutView.getTop() + shortcutView.getBottom()) / 2);
    }

    /*
     * Stateful scrolling
     */

    private void initScrollAndGesture() {
        final ViewConfiguration config = ViewConfiguration.get(getContext());
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();
        touchSlop = config.getScaledTouchSlop();

        scroller = ScrollerCompat.create(getContext(), new DecelerateInterpolator(2f));
        gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops any running settle animation and cancels a pending unlock, so
                // grabbing the view mid-animation holds it in place.
                scroller.abortAnimation();
                pendingUnlock = false;
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous minus the current x, so dragging right gives a
                // negative value and moves scrollX toward unlockPosition.
                int scrollX = (int) (getScrollX() + distanceX);
                // Past the rest position only a tenth of the movement is applied: at scrollX 0 a
                // distanceX of 50 moves by 5.
                if (scrollX > getLockPosition()) {
                    // damping
                    scrollX = (int) (getScrollX() + 0.1f * distanceX);
                }
                scrollTo(scrollX, 0);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
                handleFling(vX);
                return true;
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // For a 1080 px wide view unlockPosition becomes -1080.
        unlockPosition = -w;
    }

    private int getUnlockPosition() {
        return unlockPosition;
    }

    private int getLockPosition() {
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = false;

        // While the shortcut is pressed nothing is intercepted, so children keep every event.
        if (!touchBlocked) {
            switch (MotionEventCompat.getActionMasked(ev)) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Interception starts only after horizontal travel passes touchSlop; vertical
                    // travel alone never intercepts.
                    if (Math.abs(ev.getX() - downX) > touchSlop) {
                        intercept = true;
                        // The detector never saw the real ACTION_DOWN, which went to a child, so a
                        // DOWN copied from this move is fed first; scrolling therefore starts from
                        // where interception began.
                        MotionEvent down = MotionEvent.obtain(ev);
                        down.setAction(MotionEvent.ACTION_DOWN);
                        gestureDetector.onTouchEvent(down);
                        down.recycle();
                    }
                    break;
            }
        }

        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A release that the detector does not treat as a fling returns false here, and
        // handleFling(0) settles the view by position alone.
        if (!gestureDetector.onTouchEvent(event)) {
            switch (MotionEventCompat.getActionMasked(event)) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    handleFling(0);
                    break;
            }
        }

        return true;
    }

    @Override
    public void computeScroll() {
        // Advances the scroller each frame; invalidate keeps computeScroll being called until the
        // scroller finishes.
        if (!scroller.isFinished() && scroller.computeScrollOffset()) {
            int oldX = getScrollX();
            int x = scroller.getCurrX();
            if (oldX != x) {
                scrollTo(x, 0);
            }

            invalidate();
        }
    }

    @Override
    public void scrollTo(@Px int x, @Px int y) {
        super.scrollTo(x, y);
        // Any path into scrollTo, drag or animation, can complete the unlock, but only after a
        // release set pendingUnlock; dragging past the position without releasing does not unlock.
        if (pendingUnlock && x <= getUnlockPosition()) {
            notifyUnlock();
            pendingUnlock = false;
        }
    }

    private boolean shouldUnlock(int scrollX, float velocityX) {
        // The threshold is negative: with unlockPosition -1080 it is -432, so releasing at scrollX
        // -500 unlocks.
        int releaseThreshold = (int) (getUnlockPosition() * 0.4f);
        float minVelocity = maxFlingVelocity * 0.2f;
        // A rightward release faster than a fifth of the maximum fling velocity unlocks from any
        // position; with a maximum of 8000 px/s that is above 1600 px/s.
        if (scrollX < releaseThreshold || velocityX > minVelocity) {
            return true;
        }
        return false;
    }

    private void handleFling(float velocityX) {
        final int scrollX = getScrollX();
        scroller.abortAnimation();
        if (shouldUnlock(scrollX, velocityX)) {
            pendingUnlock = true;
            animateScrollTo(getUnlockPosition());
        } else if (velocityX < -maxFlingVelocity * 0.05f) {
            animateScrollTo(getLockPosition());
        } else {
            // Any other release springs back toward scrollX 0, since both bounds are the lock
            // position.
            scroller.springBack(scrollX, 0, getLockPosition(), getLockPosition(), 0, 0);
        }
        // Invalidating starts the computeScroll cycle that drives the scroller.
        invalidate();
    }

    private void animateScrollTo(int pos) {
        int scrollX = getScrollX();
        int diffX = pos - scrollX;
        // Uses the scroller's default duration; only the horizontal axis moves.
        scroller.startScroll(scrollX, 0, diffX, 0);
    }

    private void setTouchBlocked(boolean blocked) {
        touchBlocked = blocked;
    }

    private void notifyUnlock() {
        AppShortcutLaunchListener listener = listenerRef.get();
        if (listener != null) {
            listener.onUnlock();
        }
    }

    /**
     * Shared by both gestures; onUnlock comes from the horizontal slide and onShortcutLaunch from
     * the icon throw.
     */
    public interface AppShortcutLaunchListener {

        void onShortcutLaunch();

        void onUnlock();

    }
}
