/*
 * Caches app icons in memory, keyed by package name. A miss is loaded through a lazily created
 * AppIconLoader, and if that throws, the default activity icon is used. The cache is measured in
 * kilobytes and capped at one tenth of the heap limit.
 */
package com.qihoo.safe.clonemaster.appchooser.packages;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;

import com.qihoo.safe.clonemaster.appchooser.AppIconLoader;

public class IconCache {
    private static final int maxMemory = (int) (Runtime.getRuntime().maxMemory() /1024);
    /**
     * Example: a heap limit of 262144 KB gives a cap of 26214 KB.
     */
    private static final int MAX_SIZE = maxMemory / 10;

    private static IconCache instance;

    public static IconCache getInstance() {
        if(instance == null) {
            instance = new IconCache();
        }
        return instance;
    }

    private IconCache() {
    }

    private AppIconLoader iconLoader;

    private AppIconLoader getIconLoader(Context context) {
        if(iconLoader == null) {
            iconLoader = new AppIconLoader(context.getResources());
        }
        return iconLoader;
    }

    private LruCache<String, Drawable> cache = new LruCache<String, Drawable>(MAX_SIZE) {
        @Override
        protected int sizeOf(String key, Drawable value) {
            return sizeOfDrawable(key, value);
        }

        protected int sizeOfDrawable(String key, Drawable value) {
            if(value instanceof BitmapDrawable) {
                // Example: a 192x192 bitmap at 4 bytes per pixel is 147456 bytes, counted as 144
                // KB; other drawable types fall back to LruCache's default size of 1.
                return ((BitmapDrawable)value).getBitmap().getByteCount() / 1024;
            } else {
                return super.sizeOf(key, value);
            }
        }
    };

    public Drawable getIcon(Context context, ApplicationInfo applicationInfo) {
        Drawable icon = cache.get(applicationInfo.packageName);
        PackageManager packageManager = context.getPackageManager();
        if (icon== null) {
            try {
                icon = getIconLoader(context).loadIcon(packageManager, applicationInfo);
                // The fallback icon set in the catch is not cached, so a package whose icon failed
                // is tried again on the next call.
                cache.put(applicationInfo.packageName, icon);
            } catch (Exception e) {
                icon = packageManager.getDefaultActivityIcon();
            }
        }
        return icon;
    }
}
