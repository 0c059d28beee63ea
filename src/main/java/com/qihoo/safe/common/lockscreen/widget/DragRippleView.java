/*
 * Draws a filled circle whose radius and color are animated in response to calls from its owner.
 * The caller sets the center and calls startPress to grow the circle to a press radius. It then
 * feeds later positions to onDrag, so the circle follows the finger's distance from the press
 * point. setRippleActive expands the circle to the view's diagonal or collapses it to zero while
 * fading between two colors, and reset returns it to an empty, inactive circle.
 */
package com.qihoo.safe.common.lockscreen.widget;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.qihoo.safe.common.lockscreen.R;

public class DragRippleView extends View {
  private final Paint paint;
  /**
   * Converts drag distance into radius; read as a fraction resource with base 1.
   */
  private final float dragDamping;
  private final Point center;
  private final PointF touchPoint;
  /**
   * Both radii are zero until onSizeChanged runs, so a press before layout animates to zero.
   */
  private int maxRadius = 0;
  private int pressRadius = 0;
  private final int inactiveColor;
  private final int activeColor;
  private int rippleRadius;
  private int rippleColor;
  private ValueAnimator radiusAnimator;
  private ValueAnimator colorAnimator;

  public DragRippleView(Context context) {
    this(context, null);
  }

  public DragRippleView(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public DragRippleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    this.dragDamping = getResources().getFraction(R.fraction.lockscreen_ripple_drag_radius_damping, 1, 1);
    this.inactiveColor = ContextCompat.getColor(context, R.color.lockscreen_ripple_color_inactive);
    this.activeColor = ContextCompat.getColor(context, R.color.lockscreen_ripple_color_active);

    this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    this.paint.setStyle(Paint.Style.FILL);
    this.center = new Point();
    this.touchPoint = new PointF();

    this.reset();
  }

  public void setCenter(int x, int y) {
    this.center.set(x, y);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // The diagonal length, so a circle of this radius covers the whole view from any center inside
    // it; for example, 1080x1920 gives 2202.
    this.maxRadius = (int) Math.sqrt(w * w + h * h);
    this.pressRadius = (int) (getResources().getFraction(R.fraction.lockscreen_ripple_press_radius_fraction, 1, 1) * this.maxRadius);
  }

  public void startPress(float eventX, float eventY) {
    this.touchPoint.set(eventX, eventY);
    this.animateRadius(this.pressRadius, getResources().getInteger(android.R.integer.config_shortAnimTime));
  }

  public void onDrag(float eventX, float eventY) {
    float deltaX = eventX - this.touchPoint.x;
    float deltaY = eventY - this.touchPoint.y;
    int finalRadius = this.pressRadius;
    // For example, a drag 300 px across and 400 px down lies 500 px from the press point, and with
    // damping 0.5 that gives a radius of 250.
    int currentRadius = (int) (Math.sqrt(deltaX * deltaX + deltaY * deltaY) * this.dragDamping);
    // Beyond the press radius the circle tracks the finger directly, and any running animation is
    // cancelled so it cannot overwrite the value. Closer in, the circle animates back to the press
    // radius, but only when no radius animation is running, so repeated moves don't restart it.
    if(currentRadius > finalRadius) {
      this.cancelRadiusAnimation();
      this.setRippleRadius(currentRadius);
    } else {
      if(null == this.radiusAnimator || !this.radiusAnimator.isStarted()) {
        this.animateRadius(finalRadius, getResources().getInteger(android.R.integer.config_mediumAnimTime));
      }
    }
  }

  private void cancelRadiusAnimation() {
    if(null != this.radiusAnimator) {
      this.radiusAnimator.cancel();
      this.radiusAnimator = null;
    }
  }

  /**
   * ObjectAnimator calls this setter through the "rippleRadius" property name, so renaming it
   * breaks the animations.
   */
  public void setRippleRadius(int radius) {
    this.rippleRadius = radius;
    this.invalidate();
  }

  public int getRippleRadius() {
    return this.rippleRadius;
  }

  public void setRippleColor(int color) {
    this.rippleColor = color;
    this.invalidate();
  }

  public int getRippleColor() {
    return this.rippleColor;
  }

  public void reset() {
    this.cancelRadiusAnimation();
    this.setRippleRadius(0);
    this.setRippleColor(this.inactiveColor);
  }

  public void setRippleActive(boolean active) {
    int width = getMeasuredWidth();
    int height = getMeasuredHeight();
    // Recomputes the diagonal from the measured size instead of using the maxRadius field.
    int maxRadius = (int) Math.sqrt(width * width + height * height);
    int finalRadius = active ? maxRadius : 0;
    this.animateRadius(finalRadius, getResources().getInteger(android.R.integer.config_mediumAnimTime));
    this.animateColor(active ? this.activeColor : this.inactiveColor);
  }

  private void animateRadius(int finalRadius, int duration) {
    if(null != this.radiusAnimator) {
      this.radiusAnimator.cancel();
    }

    // Only an end value is given, so the animation starts from the current getRippleRadius value.
    this.radiusAnimator = ObjectAnimator.ofInt(this, "rippleRadius", finalRadius);
    this.radiusAnimator.setDuration(duration);
    this.radiusAnimator.start();
  }

  private void animateColor(int finalColor) {
    if(null != this.colorAnimator) {
      this.colorAnimator.cancel();
    }
    // ArgbEvaluator blends each color channel separately, whereas plain int interpolation of
    // packed colors would produce wrong intermediate colors.
    this.colorAnimator = ObjectAnimator.ofObject(this, "rippleColor", new ArgbEvaluator(), finalColor);
    this.colorAnimator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
    this.colorAnimator.start();
  }

  @Override
  public void draw(Canvas canvas) {
    // Drawn after super.draw, so the circle sits above the view's background and content.
    super.draw(canvas);

    this.paint.setColor(this.rippleColor);
    canvas.drawCircle(this.center.x, this.center.y, this.rippleRadius, this.paint);
  }
}
