// Stand-in for app.dinus.com.loadingdrawable.LoadingView, the view of the LoadingDrawable loading-animation library (not served by any registry).
package app.dinus.com.loadingdrawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import app.dinus.com.loadingdrawable.a.c.LoadingRenderer;

/**
 * Shows a renderer's animation while it is visible and attached; {@link #stopAnimation()} stops it.
 */
public class LoadingView extends View {
    private final Rect bounds = new Rect();
    private LoadingRenderer renderer;
    private long startTime;
    private boolean stopped;
    private long stoppedAt;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderer = new LoadingRenderer.Builder(context).build();
        startTime = SystemClock.uptimeMillis();
    }

    public void setLoadingRenderer(LoadingRenderer renderer) {
        this.renderer = renderer;
        startTime = SystemClock.uptimeMillis();
        stopped = false;
        invalidate();
    }

    /** Stops the animation; the ring stays as it is. */
    public void stopAnimation() {
        if (!stopped) {
            stoppedAt = SystemClock.uptimeMillis() - startTime;
            stopped = true;
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        int left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        bounds.set(left, top, left + size, top + size);
        long elapsed = stopped ? stoppedAt : SystemClock.uptimeMillis() - startTime;
        renderer.draw(canvas, bounds, elapsed);
        if (!stopped && renderer.isRunning(elapsed) && isShown()) {
            postInvalidateOnAnimation();
        }
    }
}
