/*
 * Fills a lock screen view with a native ad requested through AdManager. The view creates its
 * AdRenderer lazily on the first load and stores the click listener and news flag, so setters made
 * before that are copied in and later ones are forwarded. The renderer throttles loads to one per
 * minute unless forced. When a native ad arrives, it fades the container out, swaps in the ad
 * wrapped in a layout with a remove-ads button, and fades back in.
 */
package com.qihoo.safe.clonemaster.ads;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.lorbevel.ads.AdContent;
import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.NoAdsActivity;
import com.qihoo.safe.clonemaster.core.util.Logger;

import java.util.concurrent.TimeUnit;

public class LockscreenAdView extends com.qihoo.safe.common.lockscreen.ad.AdView {
    public static final String TAG = LockscreenAdView.class.getSimpleName();
    private AdRenderer adRenderer;
    private AdClickListener adClickListener;
    private boolean forNews = false;

    public LockscreenAdView(@NonNull Context context) {
        super(context);
    }

    /**
     * Unforced and without a callback, so it is ignored within a minute of the last load.
     */
    public void showAd() {
        loadAd(false, null);
    }

    @Override
    public void loadAd(boolean force, AdLoadCallback callback) {
        // The renderer is built on first use and takes whatever listener and flag were stored
        // before it existed.
        if (adRenderer == null) {
            adRenderer = new AdRenderer();
            adRenderer.setClickListener(adClickListener);
            adRenderer.setForNews(forNews);
        }
        adRenderer.loadAd(this, force, callback);
    }

    @Override
    public void setAdClickListener(AdClickListener listener) {
        adClickListener = listener;
        if (adRenderer != null) {
            adRenderer.setClickListener(listener);
        }
    }

    public void setForNews(boolean forNews) {
        this.forNews = forNews;
        if (adRenderer != null) {
            adRenderer.setForNews(forNews);
        }
    }

    public static class AdRenderer {
        /**
         * Unforced loads closer together than one minute are dropped.
         */
        private static final long minReloadIntervalMs = TimeUnit.MINUTES.toMillis(1);
        private AdClickListener clickListener;

        private Animator runningAnimation;
        /**
         * Measured on the uptime clock, which wall-clock changes do not move.
         */
        private long lastLoadTime = 0L;
        private boolean forNews = false;

        public void setClickListener(AdClickListener listener) {
            clickListener = listener;
        }

        public void loadAd(final ViewGroup container, boolean force, final AdLoadCallback callback) {
            final long now = SystemClock.uptimeMillis();
            // Example: a last load at 100,000 ms and a call at 130,000 ms gives 30,000 < 60,000,
            // so the call is ignored unless forced.
            if (!force && now - lastLoadTime < minReloadIntervalMs) {
                return;
            }

            // Stamped before the request, so repeated calls while it is in flight are throttled
            // too.
            lastLoadTime = now;

            AdManager.NativeAdCallback nativeCallback = new AdManager.NativeAdCallback() {

                @Override
                public void onNativeAdLoaded(final AdContent ad) {
                    Logger.debug(TAG, "onAdLoaded: %s", ad);

                    // A previous swap still animating is cancelled so two fades do not interleave.
                    if (runningAnimation != null) {
                        runningAnimation.cancel();
                    }
                    // Re-stamped when the ad arrives, so the one-minute wait counts from the
                    // display.
                    lastLoadTime = SystemClock.uptimeMillis();

                    // Fade out, swap in the new ad view, then fade back in
                    ObjectAnimator fadeOut = ObjectAnimator.ofFloat(container, "alpha", 1f, 0f);
                    fadeOut.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {

                            // Runs at the end of the fade out, while the container is fully
                            // transparent.
                            container.removeAllViews();
                            View adView = ad.getView();
                            View removeContainer = View.inflate(container.getContext(), R.layout.native_ad_remove_container, null);
                            removeContainer.findViewById(R.id.remove_ads).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    NoAdsActivity.start(container.getContext());
                                    onNativeAdClicked();
                                }
                            });

                            ViewGroup adContainer = (ViewGroup) removeContainer.findViewById(R.id.ad_content);
                            // A view can have only one parent, so the ad view is detached from any
                            // earlier container before addView.
                            if (adView.getParent() != null) {
                                ((ViewGroup) adView.getParent()).removeView(adView);
                            }
                            adContainer.addView(adView);
                            container.addView(removeContainer);
                        }
                    });
                    ObjectAnimator fadeIn = ObjectAnimator.ofFloat(container, "alpha", 0f, 1f);
                    AnimatorSet animatorSet = new AnimatorSet();
                    // Fade out first, then the swap in its end listener, then the fade in.
                    animatorSet.playSequentially(fadeOut, fadeIn);
                    runningAnimation = animatorSet;
                    runningAnimation.start();

                    if (callback != null) {
                        callback.onAdLoaded(true);
                    }
                }

                @Override
                public void onNativeAdFailed() {
                    Logger.warn(TAG, "onAdFailedToLoad");
                    // Clearing the stamp lets the next unforced call retry at once after a
                    // failure.
                    lastLoadTime = 0;
                    if (callback != null) {
                        callback.onAdLoaded(false);
                    }
                }

                @Override
                public void onNativeAdClicked() {
                    Logger.debug(TAG, "onAdClicked");
                    if (clickListener != null) {
                        clickListener.onAdClicked();
                    }
                }
            };

            // Both AdManager calls queue or fire the same request and return true; forNews only
            // picks which entry point is used.
            boolean adAvailable = false;
            if (forNews) {
                adAvailable = AdManager.INSTANCE.isNativeAdReady(nativeCallback);
            } else {
                adAvailable = AdManager.INSTANCE.isNativeAdAllowed(nativeCallback);
            }

            // Because both calls return true, a non-null callback hears true here as soon as the
            // request is made, ahead of the load result.
            if (adAvailable && callback != null) {
                callback.onAdLoaded(true);
            }
        }

        public void setForNews(boolean forNews) {
            this.forNews = forNews;
        }
    }
}
