/*
 * Slides views vertically with fades, and also runs plain alpha fades. animateHide and animateShow
 * set the view to GONE and then to VISIBLE to force a layout pass. A one-shot layout listener then
 * reads the measured height and starts a ViewCompat property animation with the shared
 * fast-out-slow-in interpolator and the platform's medium animation time. fadeIn and fadeOut
 * instead run a view Animation, which changes only how the view is drawn and not its alpha
 * property.
 */
package com.qihoo.safe.clonemaster.util;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class AnimationUtil {
    /**
     * Interpolators hold no per-call state, so all calls share one static instance of each.
     */
    private static final Interpolator interpolatorFastOut = new FastOutSlowInInterpolator();
    private static final Interpolator interpolatorDecelerate = new DecelerateInterpolator();
    private static final Interpolator interpolatorAccelerate = new AccelerateInterpolator();

    public AnimationUtil() {
    }

    /**
     * Slides the view down by its own height while fading it to transparent, and sets it GONE when
     * the animation ends.
     */
    public static void animateHide(final View view) {
        view.setVisibility(View.GONE);
        // The listener removes itself first so a later layout does not start a second animation.
        // It fires after the VISIBLE call at the end of this method, once the view has a measured
        // height.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View view1, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                view.removeOnLayoutChangeListener(this);
                view.clearAnimation();
                // The height is read here because a GONE view reports 0 before layout, which would
                // make the slide distance zero.
                float startTranslation = view.getHeight();
                ViewCompat.animate(view).translationYBy(startTranslation).alpha(0.0F).setDuration(view.getResources().getInteger(android.R.integer.config_mediumAnimTime)).setInterpolator(AnimationUtil.interpolatorFastOut).withLayer().setListener(new ViewPropertyAnimatorListener() {
                    public void onAnimationStart(View view) {
                    }

                    public void onAnimationCancel(View view) {
                    }

                    public void onAnimationEnd(View view) {
                        // Setting GONE only at the end keeps the view drawn while it slides out.
                        view.setVisibility(View.GONE);
                    }
                }).start();
            }
        });
        view.setVisibility(View.VISIBLE);
    }

    /**
     * The reverse of animateHide: the view starts one height below its place and slides up to it
     * while its alpha animates to 1.
     */
    public static void animateShow(final View view) {
        view.setVisibility(View.GONE);
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                view.removeOnLayoutChangeListener(this);
                view.clearAnimation();
                float startTranslation = view.getHeight();
                // The view is shifted down by its height first so that translationYBy(-height)
                // ends at 0. For example, a height of 120 moves it from 120 to 0.
                view.setTranslationY(startTranslation);
                view.setVisibility(View.VISIBLE);
                ViewCompat.animate(view).translationYBy(-startTranslation).alpha(1.0F).setDuration(view.getResources().getInteger(android.R.integer.config_mediumAnimTime)).setInterpolator(AnimationUtil.interpolatorFastOut).withLayer().setListener(new ViewPropertyAnimatorListener() {
                    public void onAnimationStart(View view) {
                        view.setVisibility(View.VISIBLE);
                    }

                    public void onAnimationCancel(View view) {
                    }

                    public void onAnimationEnd(View view) {
                    }
                }).start();
            }
        });
        view.setVisibility(View.VISIBLE);
    }

    /**
     * The AlphaAnimation fades from 0 to 1 on an accelerating curve and affects drawing only, so
     * the view's alpha property is not changed.
     */
    public static void fadeIn(View view, long durationMillis) {
        view.setVisibility(View.VISIBLE);
        Animation animation = new AlphaAnimation(0.0F, 1.0F);
        animation.setDuration(durationMillis);
        animation.setInterpolator(interpolatorAccelerate);
        view.startAnimation(animation);
    }

    /**
     * Visibility is set to GONE at once, before the 1-to-0 decelerating animation is started.
     */
    public static void fadeOut(View view, long durationMillis) {
        view.setVisibility(View.GONE);
        Animation animation = new AlphaAnimation(1.0F, 0.0F);
        animation.setDuration(durationMillis);
        animation.setInterpolator(interpolatorDecelerate);
        view.startAnimation(animation);
    }
}
