// Stand-in for a ring renderer of the LoadingDrawable loading-animation library (obfuscated package app.dinus.com.loadingdrawable.a.c, not served by any registry).
package app.dinus.com.loadingdrawable.a.c;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Draws a ring that grows from a start fraction to an end fraction over a duration, either once
 * (repeat count 0, then it holds at the end) or in a loop while it turns (the default).
 */
public class LoadingRenderer {

    /** Builds a renderer with the default loop: the whole ring, 1333 ms a turn, forever. */
    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public LoadingRenderer build() {
            return new LoadingRenderer(context.getResources().getDisplayMetrics().density);
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private int repeatCount = -1;
    private float startFraction = 0f;
    private float endFraction = 1f;
    private long duration = 1333L;

    private LoadingRenderer(float density) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFF1E88E5);
    }

    /** Number of repeats; 0 plays once, a negative count loops. */
    public void a(int count) {
        repeatCount = count;
    }

    /** Fraction of the ring reached at the end of a run. */
    public void a(float fraction) {
        endFraction = fraction;
    }

    /** Length of one run in milliseconds. */
    public void a(long millis) {
        duration = Math.max(1L, millis);
    }

    /** Fraction of the ring shown at the start of a run. */
    public void c(float fraction) {
        startFraction = fraction;
    }

    /** Fraction of the ring shown after {@code elapsed} ms. */
    public float progressAt(long elapsed) {
        long runs = elapsed / duration;
        float t = (elapsed % duration) / (float) duration;
        if (repeatCount >= 0 && runs > repeatCount) {
            t = 1f;
        }
        return startFraction + (endFraction - startFraction) * t;
    }

    /** True while the ring still changes. */
    public boolean isRunning(long elapsed) {
        return repeatCount < 0 || elapsed / duration <= repeatCount;
    }

    public void draw(Canvas canvas, Rect bounds, long elapsed) {
        float inset = paint.getStrokeWidth();
        arc.set(bounds);
        arc.inset(inset, inset);
        float startAngle = -90f;
        if (repeatCount < 0) {
            startAngle += 360f * (elapsed % duration) / duration;
        }
        canvas.drawArc(arc, startAngle, 360f * progressAt(elapsed), false, paint);
    }
}
