/*
 * Brings app icons to one size. The launcher icon dimension is read once, at construction.
 * loadIcon then renders each icon onto a new square ARGB bitmap of that size and wraps it as a
 * drawable.
 */
package com.qihoo.safe.clonemaster.appchooser;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Loads an app's icon and draws it into a bitmap of the launcher icon size.
 */
public class AppIconLoader {
    private final Resources resources;
    private final int iconSize;

    public AppIconLoader(Resources resources) {
        this.resources = resources;
        this.iconSize = resources.getDimensionPixelSize(android.R.dimen.app_icon_size);
    }

    public Drawable loadIcon(PackageManager packageManager, ApplicationInfo applicationInfo) {
        Drawable icon = applicationInfo.loadIcon(packageManager);
        Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds stretch the drawable to the whole square whatever its own size, so a
        // 192-pixel icon is drawn scaled into, say, a 48-pixel bitmap.
        icon.setBounds(0, 0, iconSize, iconSize);
        icon.draw(canvas);
        return new BitmapDrawable(resources, bitmap);
    }
}
