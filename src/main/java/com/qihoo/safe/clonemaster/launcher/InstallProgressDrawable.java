/*
 * Draws an install-progress overlay that shows nothing unless installing is set. While installing,
 * it fills the bounds in the ring color as a rounded rectangle with a circular hole cut out.
 * Inside the hole it draws a pie wedge that shrinks as progress rises, and its alpha pulses with a
 * repeating animator. onBoundsChange precomputes both shapes, setInstalling starts or cancels the
 * pulse, and setProgress sets the wedge angle; each of these calls invalidateSelf to redraw.
 */
package com.qihoo.safe.clonemaster.launcher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Install progress overlay.
 */
public class InstallProgressDrawable extends Drawable {
    private final int cornerRadius;
    private final int ringColor;
    private final Paint paint;
    private float progress = 0f;
    private boolean installing;
    private ValueAnimator animator;
    private Path ringPath = new Path();
    private RectF outerRect = new RectF();
    private RectF arcRect = new RectF();
    private float pulseScale = 1;

    public InstallProgressDrawable(int cornerRadius, int ringColor) {
        this.cornerRadius = cornerRadius;
        this.ringColor = ringColor;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Alpha and color filters are ignored; the drawable always reports translucent opacity, and
     * transparency comes only from ringColor and the pulse.
     */
    @Override
    public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {
        // unsupported
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        // unsupported
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (installing) {
            drawRing(canvas);
            drawProgressArc(canvas);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        outerRect.set(bounds);
        int size = Math.min(bounds.width(), bounds.height());

        ringPath.reset();
        ringPath.addRoundRect(outerRect, cornerRadius, cornerRadius, Path.Direction.CW);
        // The hole radius is 0.35 of the smaller side, so 100×100 bounds give radius 35. The
        // even-odd fill turns the circle into a hole in the rounded rectangle.
        ringPath.addCircle(outerRect.centerX(), outerRect.centerY(), size * 0.7f * 0.5f, Path.Direction.CW);
        ringPath.setFillType(Path.FillType.EVEN_ODD);

        // The arc uses a square centered in the bounds, inset by 20% of its side on every edge.
        // For size 100 that is 20..80, a radius of 30 that sits inside the 35 hole with a 5-pixel
        // gap.
        int leftInset = (bounds.width() - size) / 2;
        int topInset = (bounds.height() - size) / 2;
        arcRect.set(leftInset, topInset, leftInset + size, topInset + size);
        arcRect.inset(size * .2f, size * .2f);
    }

    private void drawRing(Canvas canvas) {
        paint.setColor(ringColor);
        canvas.drawPath(ringPath, paint);
    }

    private void drawProgressArc(Canvas canvas) {
        // The wedge alpha is the ring alpha scaled by pulseScale. A ring alpha of 200 at pulse 0.5
        // gives 100.
        paint.setColor(Color.argb((int) (pulseScale * Color.alpha(ringColor)), Color.red(ringColor), Color.green(ringColor), Color.blue(ringColor)));
        // Angle 270 is twelve o'clock in Canvas terms, and the wedge is drawn clockwise from 270 +
        // progress·360 for the remaining fraction. Progress 0.25 starts at 360 and sweeps 270
        // degrees, so the wedge empties clockwise from the top.
        canvas.drawArc(arcRect, 270f + progress * 360f, (1f - progress) * 360f, true, paint);
    }

    /**
     * Set to true to enable drawing
     */
    public void setInstalling(boolean value) {
        installing = value;
        invalidateSelf();

        if (value) {
            // The animator is created only once, so repeated calls with true keep the running
            // pulse rather than restarting it.
            if (animator == null) {
                animator = ValueAnimator.ofFloat(1f, 0.5F);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        pulseScale = (float) animation.getAnimatedValue();
                        invalidateSelf();
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator unused) {
                        pulseScale = 1f;
                        invalidateSelf();
                    }
                });
                // Each half-cycle takes two seconds. Infinite reverse repeats take pulseScale from
                // 1 down to 0.5 and back, indefinitely.
                animator.setDuration(2000L);
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setRepeatMode(ValueAnimator.REVERSE);
                animator.start();
            }
        } else if (animator != null) {
            // Cancelling also fires onAnimationEnd, which resets pulseScale to 1, so a later start
            // begins at full alpha.
            animator.cancel();
            animator = null;
        }
    }

    /**
     * Set the progress indicator, from 0 (full circle left) to 1 (nothing left)
     */
    public void setProgress(float progress) {
        // The value is not clamped; the drawing assumes 0..1, where 0 draws the full circle and 1
        // draws nothing.
        this.progress = progress;
        invalidateSelf();
    }
}
