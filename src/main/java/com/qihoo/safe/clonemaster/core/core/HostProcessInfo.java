/*
 * Lazily computes and caches two facts about the running host process in static fields. One is the
 * framework's current ActivityThread object, fetched through a reflection mirror. The other is the
 * Android user ID derived from the app's own uid.
 */
package com.qihoo.safe.clonemaster.core.core;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.qihoo.safe.clonemaster.core.util.Logger;
import com.qihoo.safe.clonemaster.core.runtime.ContextHolder;

import mirror.android.app.ActivityThreadRef;

public class HostProcessInfo {
    private static final String TAG = HostProcessInfo.class.getSimpleName();

    private static Object activityThread;
    /**
     * -1 means not computed yet. If the package lookup fails, the value stays -1, is returned as
     * is, and the lookup runs again on the next call.
     */
    private static int userId = -1;

    public static Object getActivityThread() {
        if (activityThread == null) {
            activityThread = ActivityThreadRef.currentActivityThread.call();
        }
        return activityThread;
    }

    public static int getUserId() {
        if (userId == -1) {
            PackageManager pm = ContextHolder.getInstance().getPackageManager();
            try {
                ApplicationInfo ai = pm.getApplicationInfo(ContextHolder.getInstance().getContext().getPackageName(), 0);
                // user ID is derived from the app uid
                userId = ai.uid / 100000;
                Logger.debug(TAG, "current user ID: %d (%d)", userId, ai.uid);
            } catch (PackageManager.NameNotFoundException ignore) {
            }
        }
        return userId;
    }
}
