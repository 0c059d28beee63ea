package com.qihoo.safe.clonemaster.core.runtime;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.qihoo.safe.clonemaster.core.CoreConfig;
import com.qihoo.safe.clonemaster.core.common.Bit64Support;
import com.qihoo.safe.clonemaster.core.core.ManufacturerClassLoader;
import com.qihoo.safe.clonemaster.core.core.PluginEnvironment;
import com.qihoo.safe.clonemaster.core.util.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * State of the 64-bit support package, and the code of the clones (context, class loader).
 */
public class Install64Status {
    private static final String TAG = Install64Status.class.getSimpleName();

    private static final Map<String, ClassLoader> classLoaders = new HashMap<String, ClassLoader>();

    private static PackageInfo getBit64PackageInfo() {
        try {
            return ContextHolder.getInstance().getPackageManager()
                    .getPackageInfo(CoreConfig.getBit64PackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isInstalled() {
        return getBit64PackageInfo() != null;
    }

    /** The installed support package is older than this app. */
    public static boolean needsUpgrade() {
        PackageInfo info = getBit64PackageInfo();
        return info != null && info.versionCode < CoreConfig.getVersion();
    }

    /** The package needs 64 bits and can have them: its native code is 64-bit only. */
    public static boolean isEnabled(Context context, String packageName) {
        if (!Bit64Support.isAvailable()) {
            return false;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return Bit64Support.checkApk(info.sourceDir);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** A context for the clone's package as the system knows it, or null. */
    public static Context getContext(String packageName) {
        try {
            return ContextHolder.getInstance().getHostContext().createPackageContext(packageName,
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        } catch (Exception e) {
            Logger.warn(TAG, "getContext failed: %s, %s", packageName, e);
            return null;
        }
    }

    /** The class loader of a clone's copied APK, made once; null for an unknown package. */
    public static ClassLoader getClassLoader(String packageName) {
        if (packageName == null || !ContextHolder.getInstance().isInstalled(packageName)) {
            return null;
        }
        synchronized (classLoaders) {
            ClassLoader loader = classLoaders.get(packageName);
            if (loader == null) {
                File apk = PluginEnvironment.getBaseApkFile(packageName);
                try {
                    loader = new ManufacturerClassLoader(apk.getPath(),
                            PluginEnvironment.getDalvikCacheDir(packageName).getPath(),
                            PluginEnvironment.getLibDir(packageName).getPath(),
                            Install64Status.class.getClassLoader());
                    classLoaders.put(packageName, loader);
                } catch (Throwable e) {
                    Logger.warn(TAG, "getClassLoader failed: %s, %s", packageName, e);
                }
            }
            return loader;
        }
    }
}
