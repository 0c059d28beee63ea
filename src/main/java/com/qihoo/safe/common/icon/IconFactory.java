/*
 * Builds drawables that draw text in a bundled icon font. The typeface is read from the assets on
 * first use and then kept in a static field, so every icon made here shares it. createIcon looks
 * up the small icon size and passes it on, createIconFromResource turns a string resource into
 * text, and both end in createIconFromText, which gives the typeface, text, size and color to the
 * builder.
 */
package com.qihoo.safe.common.icon;

import android.content.Context;
import android.graphics.Typeface;

import com.parallelspace.doubleaccount.clonemasterpro.R;

public class IconFactory {

    /**
     * Stays null until the first getTypeface call and is shared by every icon made afterwards.
     */
    private static Typeface typeface;

    /**
     * Returns the icon font typeface, loaded once from the assets.
     */
    public static Typeface getTypeface(Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "iconfont/icons.ttf");
        }

        return typeface;
    }

    /**
     * Creates an IconDrawable at the small icon size
     */
    public static IconDrawable createIcon(Context context, int textRes, int color) {
        int size = context.getResources().getDimensionPixelSize(R.dimen.icon_size_small);
        return createIconFromResource(context, textRes, size, color);
    }

    public static IconDrawable createIconFromResource(Context context, int textRes, int size, int color) {
        return createIconFromText(context, context.getString(textRes), size, color);
    }

    public static IconDrawable createIconFromText(Context context, String text, int size, int color) {
        return new IconDrawable.IconDrawableBuilder()
                .setText(getTypeface(context), text)
                .setSize(size)
                .setColor(color)
                .build();
    }
}
