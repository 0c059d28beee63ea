/*
 * Defines the on-disk layout for cloned packages and creates or deletes it. initDirectories must
 * run first because it sets the four static roots that the path getters build on. Per-package
 * trees live under the Plugin root (data, dalvik-cache) and the Host root (apk, lib, signature).
 * User-specific files go under User/<userId>, and external directories go under the Android root.
 * Creating and deleting these trees is blocking file work that refuses to run on the main thread.
 */
package com.qihoo.safe.clonemaster.core.core;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.qihoo.safe.clonemaster.core.CoreConfig;
import com.qihoo.safe.clonemaster.core.utils.IntentHelper;
import com.qihoo.safe.clonemaster.core.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PluginEnvironment {
    private static final String TAG = PluginEnvironment.class.getSimpleName();

    public static final String[] SUBDIRS = {"data", "media", "obb", "files", "cache"};

    private static File pluginDir;
    private static File hostDir;
    private static File userDir;
    private static File androidDir;

    public static void initDirectories(Context context) {
        // The cache dir's parent is the app data directory. Swapping the 64-bit package name for
        // the plugin package name makes both builds resolve to the same base, e.g.
        // /data/user/0/<64-bit pkg> becomes /data/user/0/<plugin pkg>.
        String baseDir = context.getCacheDir().getParentFile().toString().replace(CoreConfig.getBit64PackageName(), CoreConfig.getPluginPackageName());
        pluginDir = new File(baseDir, "Plugin");
        hostDir = new File(baseDir, "Host");
        userDir = new File(baseDir, "User");

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            androidDir = new File(Environment.getExternalStorageDirectory(), "Android");
        } else {
            androidDir = new File(Environment.getRootDirectory().getParent(), "Android");
        }

        Logger.debug(TAG, "base: %s, host: %s, user: %s, android: %s", pluginDir, hostDir, userDir, androidDir);

        // The roots are created on a background thread, so they may not exist yet when this method
        // returns.
        new Thread() {
            public void run() {
                IntentHelper.makeDirs(pluginDir);
                IntentHelper.makeDirs(hostDir);
                IntentHelper.makeDirs(userDir);
                IntentHelper.makeDirs(androidDir);
            }
        }.start();
    }

    public static void makePluginEnvironment(String pkgName) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new RuntimeException("makePluginEnvironment cannot run on main thread");
        }
        IntentHelper.makeDirs(getPluginDir(pkgName));
        IntentHelper.makeDirs(getPluginDataDir(pkgName));
        IntentHelper.makeDirs(getDalvikCacheDir(pkgName));
        IntentHelper.makeDirs(getLibDir(pkgName));
        IntentHelper.makeDirs(getSignatureDir(pkgName));
        IntentHelper.makeDirs(getApkDir(pkgName));

        // Creates one external directory for each of the five SUBDIRS entries.
        for (String dir : SUBDIRS) {
            IntentHelper.makeDirs(getExternalDir(pkgName, dir));
        }
    }

    public static void deletePluginEnvironment(String pkgName) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new RuntimeException("deletePluginEnvironment cannot run on main thread");
        }

        // Passes the package's Plugin and Host trees and its external directories to delete.
        // Per-user directories under User are not touched here.
        IntentHelper.delete(getPluginDir(pkgName));
        IntentHelper.delete(getHostPluginDir(pkgName));

        for (String dir : SUBDIRS) {
            IntentHelper.delete(getExternalDir(pkgName, dir));
        }
    }

    public static File getHostDir() {
        return hostDir;
    }

    /**
     * For example, userId 10 gives User/10 under the base directory.
     */
    public static File getUserDir(int userId) {
        return new File(userDir, Integer.toString(userId));
    }

    public static File getAndroidDir() {
        return androidDir;
    }

    public static File getPluginDir(String pkgName) {
        return new File(pluginDir, pkgName);
    }

    public static File getHostPluginDir(String pkgName) {
        return new File(hostDir, pkgName);
    }

    public static File getPluginDataDir(String pkgName) {
        return new File(getPluginDir(pkgName), "data");
    }

    /**
     * Example: srcDirName obb gives <androidDir>/obb/<plugin pkg>/Android/obb/<pkgName>. The call
     * throws NullPointerException if initDirectories has not set androidDir.
     */
    public static File getExternalDir(String pkgName, String srcDirName) {
        return new File(androidDir.getPath() + File.separator +
                srcDirName + File.separator +
                CoreConfig.getPluginPackageName() + File.separator + "Android" + File.separator +
                srcDirName, pkgName);
    }

    private static File getApkDir(String pkgName) {
        return new File(getHostPluginDir(pkgName), "apk");
    }

    /**
     * Fixed name inside Host/<pkg>/apk, so each package has a single base APK location.
     */
    public static File getBaseApkFile(String pkgName) {
        return new File(getApkDir(pkgName), "base-1.apk");
    }

    public static File getAccountRecordFile() {
        return new File(hostDir, "account_record");
    }

    public static File getJobRecordFile() {
        return new File(hostDir, "job_record");
    }

    public static File getUidListFile() {
        return new File(hostDir, "uid_list");
    }

    public static File getDalvikCacheDir(String pkgName) {
        return new File(getPluginDir(pkgName), "dalvik-cache");
    }

    public static File getLibDir(String pkgName) {
        return new File(getHostPluginDir(pkgName), "lib");
    }

    /**
     * Resolves to User/<userId>/<pkgName>/lib, which is separate from the shared Host/<pkg>/lib.
     */
    public static File getUserLibDir(String pkgName, int userId) {
        return new File(getUserDir(userId), pkgName + "/lib");
    }

    public static File getBaseDexFile(String pkgName) {
        File dalvikCacheDir = getDalvikCacheDir(pkgName);
        String fileName = getBaseApkFile(pkgName).getName().replace(File.separator, "@");
        fileName = fileName.startsWith("@") ? fileName.substring(1) : fileName;
        return new File(dalvikCacheDir, fileName + "@classes.dex");
    }

    public static File getDexFileForApk(String pkgName, String pluginApkFilePath) {
        File dalvikCacheDir = getDalvikCacheDir(pkgName);
        String fileName = new File(pluginApkFilePath).getName().replace(File.separator, "@");
        fileName = fileName.startsWith("@") ? fileName.substring(1) : fileName;

        return new File(dalvikCacheDir, fileName + "@classes.dex");
    }

    public static File getSignatureDir(String pkgName) {
        return new File(getHostPluginDir(pkgName), "signature");
    }

    public static File getSignatureKeyFile(String pkgName, int userId) {
        // userId 0 yields signature_0.key inside Host/<pkg>/signature.
        return new File(PluginEnvironment.getSignatureDir(pkgName), String.format(Locale.ENGLISH, "signature_%s.key", userId));
    }

    public static List<String> getSignatureFilePaths(String pkgName) {
        List<String> paths = new ArrayList<String>();
        File dir = getSignatureDir(pkgName);
        // listFiles returns null when the directory is missing. In that case, and for an empty
        // directory, the method returns an empty list, never null.
        File[] files = dir.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                paths.add(file.getPath());
            }
        }
        return paths;
    }
}
