/*
 * Loads the lockscreen wallpaper resource ids once from an array resource and cycles through them
 * in order, wrapping at the end. A process-wide instance keeps the current index, and 0 is
 * returned whenever there is nothing to show.
 */
package com.qihoo.safe.common.lockscreen;

import android.content.Context;
import android.content.res.TypedArray;

import java.util.ArrayList;
import java.util.List;

/**
 * 锁屏壁纸
 *
 */
public class WallpaperProvider {

    /**
     * Created lazily on the first getInstance call; later calls ignore their context.
     */
    private static WallpaperProvider instance;

    private final List<Integer> wallpaperIds = new ArrayList<>();
    private int currentIndex;

    private WallpaperProvider(Context context) {
        TypedArray typedArray = context.getResources().obtainTypedArray(ResourceIds.ArrayRes.lockscreen_wallpapers);
        for (int i = 0; i < typedArray.length(); i++) {
            int wallpaperId = typedArray.getResourceId(i, 0);
            // Entries that do not resolve to a resource come back as 0 and are skipped, so the
            // list holds only real ids.
            if (wallpaperId != 0) {
                wallpaperIds.add(wallpaperId);
            }
        }
        typedArray.recycle();

        currentIndex = 0;
    }

    public static WallpaperProvider getInstance(Context context) {
        if (instance == null) {
            instance = new WallpaperProvider(context);
        }
        return instance;
    }

    public int getCurrentWallpaper() {
        // Returns 0 when the array had no usable entries.
        if (currentIndex >= 0 && currentIndex < wallpaperIds.size()) {
            return wallpaperIds.get(currentIndex);
        }
        return 0;
    }

    public int nextWallpaper() {
        if (wallpaperIds.isEmpty()) {
            return 0;
        }
        // Wraps around: with three wallpapers, index 2 advances to 0.
        currentIndex = (currentIndex + 1) % wallpaperIds.size();
        return getCurrentWallpaper();
    }

}
