/*
 * Cross-fades between drawables scaled to cover the whole view. Each accepted switchImage call
 * makes the current image the old one, loads the new one, and runs a two-second animator. The
 * animator's updates set complementary alphas and redraw the view, and when it ends the old image
 * is dropped. A call made while a fade is running is refused and returns false.
 */
package com.qihoo.safe.common.lockscreen.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

public class ImageSwitcher extends View {
  private static final String tag = ImageSwitcher.class.getSimpleName();
  private Drawable oldDrawable;
  private Drawable newDrawable;
  /**
   * These alphas apply only while an old drawable exists; otherwise the new one is drawn fully
   * opaque.
   */
  private float oldAlpha = 0.0f;
  private float newAlpha = 1.0f;
  private ValueAnimator animator;

  public ImageSwitcher(Context context) {
    this(context, null);
  }

  public ImageSwitcher(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ImageSwitcher(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public boolean switchImage(@DrawableRes int imageResource) {
    // On the first call there is no previous image, so onDraw shows the new one at full opacity at
    // once, with no visible fade.
    if(null == this.animator || !this.animator.isRunning()) {
      this.oldDrawable = this.newDrawable;
      this.newDrawable = ContextCompat.getDrawable(getContext(), imageResource);

      this.animator = ValueAnimator.ofFloat(0.0f, 1.0f)
          .setDuration(2 * 1000);
      this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          float alpha = (float) ImageSwitcher.this.animator.getAnimatedValue();
          ImageSwitcher.this.newAlpha = alpha;
          ImageSwitcher.this.oldAlpha = 1.0f - alpha;
          ImageSwitcher.this.invalidate();
        }
      });
      this.animator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          // Clearing the animator lets the next switchImage proceed, and clearing the old image
          // makes onDraw paint the new one opaque.
          ImageSwitcher.this.oldDrawable = null;
          ImageSwitcher.this.animator = null;
        }
      });
      this.animator.start();
      return true;
    }
    return false;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if(null != this.oldDrawable) {
      this.fitDrawable(this.oldDrawable);
      this.oldDrawable.setAlpha((int) (this.oldAlpha * 255.0f));
      this.oldDrawable.draw(canvas);
    }
    if(null != this.newDrawable) {
      this.fitDrawable(this.newDrawable);
      this.newDrawable.setAlpha(null == this.oldDrawable ? 255 : (int) (this.newAlpha * 255.0f));
      this.newDrawable.draw(canvas);
    }
  }

  private void fitDrawable(Drawable drawable) {
    int originWidth = drawable.getIntrinsicWidth();
    int originHeight = drawable.getIntrinsicHeight();
    int boundsWidth = this.getWidth();
    int boundsHeight = this.getHeight();
    // Takes the larger scale factor so the image covers the view, centered and with the overflow
    // cropped. For example, a 100x200 image in a 300x300 view scales by 3 to 300x600, giving a top
    // of -150.
    float scale = Math.max(boundsWidth / (float) originWidth, boundsHeight / (float) originHeight);
    int scaleWidth = (int) (originWidth * scale);
    int scaleHeight = (int) (originHeight * scale);

    int left = (boundsWidth - scaleWidth) / 2;
    int top = (boundsHeight - scaleHeight) / 2;


    drawable.setBounds(left, top, left + scaleWidth, top + scaleHeight);
  }
}
