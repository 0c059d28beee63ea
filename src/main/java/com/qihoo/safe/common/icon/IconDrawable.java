/*
 * Draws one glyph from a given typeface in a single colour, centred in the drawable's bounds.
 * IconDrawableBuilder collects the typeface, text, size and colour; the size only sets the
 * intrinsic width and height. The text size is recomputed on every draw from the current bounds.
 * Alpha and colour filter change the shared paint and trigger a redraw.
 */
package com.qihoo.safe.common.icon;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Draws one glyph of the icon font, centred in its bounds, in one colour.
 */
public class IconDrawable extends Drawable {
    private final String text;
    private final int size;
    private final Paint paint;
    private final Rect textBounds = new Rect();

    private IconDrawable(Typeface typeface, String text, int size, int color) {
        this.text = text;
        this.size = size;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setColor(color);
        // With centre alignment, the x passed to drawText is the glyph's horizontal middle.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The text size follows the smaller side of the bounds; for example, 48x32 bounds give a
        // text size of 32.
        paint.setTextSize(Math.min(bounds.width(), bounds.height()));
        paint.getTextBounds(text, 0, text.length(), textBounds);
        float x = bounds.exactCenterX();
        // The baseline is shifted by the glyph's own vertical centre. For example, with a bounds
        // centre of 24 and glyph bounds from -20 to 0, the centre is -10, so the baseline is 34
        // and the glyph spans 14 to 34.
        float y = bounds.exactCenterY() - textBounds.exactCenterY();
        canvas.drawText(text, x, y, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always translucent, because everything around the glyph stays transparent.
        return PixelFormat.TRANSLUCENT;
    }

    public static class IconDrawableBuilder {
        private Typeface typeface;
        private String text;
        private int size;
        /**
         * Left at 0 when setColor is never called, which is fully transparent.
         */
        private int color;

        public IconDrawableBuilder setText(Typeface typeface, String text) {
            this.typeface = typeface;
            this.text = text;
            return this;
        }

        public IconDrawableBuilder setSize(int size) {
            this.size = size;
            return this;
        }

        public IconDrawableBuilder setColor(int color) {
            this.color = color;
            return this;
        }

        /**
         * setText must be called first, since draw calls text.length().
         */
        public IconDrawable build() {
            return new IconDrawable(typeface, text, size, color);
        }
    }
}
