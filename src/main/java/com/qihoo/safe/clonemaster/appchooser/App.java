package com.qihoo.safe.clonemaster.appchooser;

import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;

import com.qihoo.safe.clonemaster.analytics.EventTracker;

/**
 * One app in a list: a device app, an APK file or a clone. Two apps are equal when they have the
 * same package name.
 */
public class App {
    public PackageInfo info;
    public CharSequence label;
    public Drawable icon;
    /** Path of the app's APK file. */
    public String sourceDir;
    public EventTracker.AppCategory category;
    public boolean pluginEnabled;
    public boolean isCore;

    public App() {
    }

    private String packageName() {
        return info != null ? info.packageName : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof App)) {
            return false;
        }
        String p1 = packageName();
        String p2 = ((App) o).packageName();
        return p1 != null && p1.equals(p2);
    }

    @Override
    public int hashCode() {
        String p = packageName();
        return p != null ? p.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "App{" + packageName() + ", " + label + "}";
    }
}
