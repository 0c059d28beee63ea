package com.qihoo.safe.clonemaster.core.gms;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.qihoo.safe.clonemaster.core.common.Bit64Support;
import com.qihoo.safe.clonemaster.core.runtime.ContextHolder;

/**
 * Questions about Google Play services for the clones.
 */
public class GmsChecker {
    public static final String GMS_PACKAGE = "com.google.android.gms";

    /**
     * The clones need the host plugin's copy of GMS when the system has none they can load: GMS
     * is missing, or its APK holds 64-bit code only.
     */
    public static boolean isHostGmsNeeded() {
        try {
            PackageManager pm = ContextHolder.getInstance().getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(GMS_PACKAGE, 0);
            return Bit64Support.checkApk(info.sourceDir);
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    public static boolean isGmsComponent(ComponentName component) {
        return component != null && (GMS_PACKAGE.equals(component.getPackageName())
                || component.getClassName().startsWith(GMS_PACKAGE + "."));
    }

    /** The process the cloned GMS declares for the component, else GMS's main process. */
    public static String getProcessName(ComponentName component) {
        ActivityInfo info = ContextHolder.getInstance().getActivityInfo(
                new ComponentName(GMS_PACKAGE, component.getClassName()), 0);
        return info != null && info.processName != null ? info.processName : GMS_PACKAGE;
    }
}
