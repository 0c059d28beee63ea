/*
 * Launches cloned apps through a loading screen and installs a list of GMS packages into the clone
 * environment. installGms keeps at most one AppInstallTask in a static field guarded by lock. The
 * task skips packages already installed, takes the APKs either from a content provider in a
 * separate host plugin app or from the system's installed copies, and installs each through
 * ContextHolder. When the task ends or is cancelled, finishInstall runs the queued success or
 * failure callbacks, marks the task done and reports each installed package to
 * ActivityManagerHelper.
 */
package com.qihoo.safe.clonemaster.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.BuildFlags;
import com.qihoo.safe.clonemaster.LoadingActivity;
import com.qihoo.safe.clonemaster.analytics.EventTracker;
import com.qihoo.safe.clonemaster.core.am.ActivityManagerHelper;
import com.qihoo.safe.clonemaster.core.core.HostProcessInfo;
import com.qihoo.safe.clonemaster.core.core.PluginEnvironment;
import com.qihoo.safe.clonemaster.core.core.PluginExtras;
import com.qihoo.safe.clonemaster.core.gms.GmsChecker;
import com.qihoo.safe.clonemaster.core.runtime.ContextHolder;
import com.qihoo.safe.clonemaster.core.runtime.Install64Status;
import com.qihoo.safe.clonemaster.core.common.Bit64Support;
import com.qihoo.safe.clonemaster.core.utils.IntentHelper;
import com.qihoo.safe.clonemaster.core.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PluginAppHelper {
    private static final String TAG = PluginAppHelper.class.getSimpleName();
    /**
     * The host plugin's provider URI: provider methods are called on it, and appending a package
     * name gives the URI of that package's APK.
     */
    private static final Uri HOST_URI = Uri.parse("content://com.gamemaster.autoclick.plugin.PackageProvider");
    /**
     * Guards installTask and the callback lists of the task it holds, which are touched from both
     * the caller's thread and the main thread.
     */
    private static final Object lock = new Object();
    private static AppInstallTask installTask;

    /**
     * Does nothing while the package is being installed into the clone environment or when it is
     * no longer available. Otherwise it wraps the package's launch intent inside an intent for
     * LoadingActivity.
     */
    public static void launchApplication(Context context, String packageName) {
        if (ContextHolder.getInstance().isInstalling(packageName)) {
            Logger.error(TAG, "startApplication but is installing (%s)", packageName);
        } else if (!ContextHolder.getInstance().isPackageAvailable(packageName, true)) {
            Logger.warn(TAG, "package %s was uninstalled from system", packageName);
        } else {
            Logger.debug(TAG, "startApplication: %s", packageName);
            // Stays null if the label lookup throws, and the launch still goes ahead with a null
            // label extra.
            String label = null;

            try {
                PackageManager pm = ContextHolder.getInstance().getPackageManager();
                ApplicationInfo appInfo = ContextHolder.getInstance().getApplicationInfo(packageName, 0);
                CharSequence appLabel = pm.getApplicationLabel(appInfo);
                label = appLabel.toString();
            } catch (Exception ignored) {
            }

            Intent launchIntent = ContextHolder.getInstance().getLaunchIntent(packageName);
            if (launchIntent == null) {
                Logger.warn(TAG, "cannot get launch intent for package %s", packageName);
            } else {
                // The flag goes on the target intent, which is attached to the LoadingActivity
                // intent through IntentHelper rather than started here.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Intent loadingIntent = new Intent(context, LoadingActivity.class);
                IntentHelper.attachTargetIntent(null, loadingIntent, launchIntent);
                // The host user id, package name and label are passed along so LoadingActivity
                // knows which clone it is opening.
                loadingIntent.putExtra(PluginExtras.EXTRA_USER_ID, HostProcessInfo.getUserId());
                loadingIntent.putExtra(PluginExtras.EXTRA_PACKAGE, packageName);
                loadingIntent.putExtra(PluginExtras.EXTRA_PACKAGE_LABEL, label);
                context.startActivity(loadingIntent);
                EventTracker.INSTANCE.onAppLaunchSelected(packageName);
            }
        }
    }

    /**
     * Returns false at the first listed GMS package that the ContextHolder package manager
     * resolves but that is not installed in the clone environment. Packages it cannot resolve
     * throw, and the ignored exception lets the loop continue.
     */
    public static boolean areGmsPackagesInstalled(Context context) {
        boolean isInstalled = true;
        if ("".equals("v64")) {
            return true;
        } else {
            synchronized (lock) {
                String[] gmsPackages = context.getResources().getStringArray(R.array.gms_packages);
                PackageManager pm = ContextHolder.getInstance().getPackageManager();
                int count = gmsPackages.length;

                for (int i = 0; i < count; ++i) {
                    String pkg = gmsPackages[i];

                    try {
                        if (pm.getApplicationInfo(pkg, 0) != null && !ContextHolder.getInstance().isInstalled(pkg)) {
                            Logger.debug(TAG, "GMS package [%s] is not installed", pkg);
                            return false;
                        }
                    } catch (Exception ignored) {
                    }
                }

                return isInstalled;
            }
        }
    }

    /**
     * Starts a new task only when there is none, the last one has finished, or it was cancelled.
     * Otherwise the callbacks join the running task and run when it ends.
     */
    public static void installGms(Context context, Runnable callback, Runnable errorCallback) {
        if ("".equals("v64")) {
            Logger.debug(TAG, "not install GMS for v64");
        } else {
            synchronized (lock) {
                if (installTask == null || installTask.installed || installTask.isCancelled()) {
                    Logger.debug(TAG, "start install GMS");
                    installTask = new PluginAppHelper.AppInstallTask(context);
                    installTask.addCallbacks(callback, errorCallback);
                    String[] gmsPackages = context.getResources().getStringArray(R.array.gms_packages);
                    // execute runs doInBackground on an AsyncTask worker thread, and the
                    // completion path later runs on the main thread.
                    installTask.execute(gmsPackages);
                } else {
                    Logger.debug(TAG, "start install GMS (already working): %s", installTask);
                    installTask.addCallbacks(callback, errorCallback);
                }

            }
        }
    }

    /**
     * cancel(true) may interrupt the worker, and the install loops also check isCancelled between
     * packages. Clearing the field lets installGms start a new task at once, while the old task
     * still reaches finishInstall and runs its failure callbacks.
     */
    public static void cancelInstallGms() {
        synchronized (lock) {
            if (installTask != null && !installTask.isCancelled()) {
                Logger.debug(TAG, "cancelInstallGms");
                installTask.cancel(true);
                installTask = null;
            }
        }
    }

    /**
     * True when the package manager can resolve the host plugin's ApplicationInfo;
     * NameNotFoundException means it is absent.
     */
    public static boolean isHostPluginInstalled(Context context) {
        boolean ret = false;
        PackageManager pm = context.getPackageManager();

        try {
            pm.getApplicationInfo("com.gamemaster.autoclick.plugin", 0);
            ret = true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return ret;
    }

    /**
     * True selects the host plugin as the GMS source. It requires the host plugin build flag and
     * Bit64Support. If Bit64Support.checkApk accepts this app's own APK, the result is false;
     * otherwise GmsChecker decides. A failed lookup of the app's own package skips the APK check.
     */
    public static boolean checkGmsSupported() {
        boolean is64 = BuildFlags.hostPluginEnabled && Bit64Support.isAvailable();
        if (is64) {
            String pkg = ContextHolder.getInstance().getContext().getPackageName();

            ApplicationInfo info;
            try {
                info = ContextHolder.getInstance().getPackageManager().getApplicationInfo(pkg, 0);
                if (Bit64Support.checkApk(info.sourceDir)) {
                    return false;
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }

            return GmsChecker.isHostGmsNeeded();
        } else {
            return false;
        }
    }

    /**
     * Returns the packages that installed successfully, in request order. The list is empty when
     * the host plugin is missing or its provider returns no package list.
     */
    private static List<String> installPackagesFromHostPlugin(Context context, List<String> packageNames, AsyncTask task) {
        List ret = new LinkedList();
        String pkg;
        if (!isHostPluginInstalled(context)) {
            Logger.debug(TAG, "installPackagesFromHostPlugin but host plugin is not installed");
        } else {
            // Asks the provider which packages it can serve; the Bundle's "packages" entry lists
            // them.
            Bundle result = context.getContentResolver().call(HOST_URI, "query_packages", null, null);
            if (result != null) {
                ArrayList packages = result.getStringArrayList("packages");
                if (packages != null) {
                    Iterator iterator = packageNames.iterator();

                    while (iterator.hasNext()) {
                        pkg = (String) iterator.next();
                        // Checked before each package so that a cancelled task stops between
                        // installs instead of finishing the list.
                        if (task.isCancelled()) {
                            Logger.debug(TAG, "task is canceled");
                            break;
                        }

                        if (!packages.contains(pkg)) {
                            Logger.debug(TAG, "not support in plugin: %s", pkg);
                        } else {
                            Uri uri = Uri.withAppendedPath(HOST_URI, pkg);

                            AssetFileDescriptor file;
                            try {
                                // Packages whose APK the provider cannot open are logged and
                                // skipped.
                                file = context.getContentResolver().openAssetFileDescriptor(uri, "r");
                            } catch (FileNotFoundException ignored) {
                                Logger.error(TAG, "no found asset: %s", pkg);
                                continue;
                            }

                            // Each APK is copied to the clone environment's base APK path and
                            // installed from that copy.
                            File targetFile = PluginEnvironment.getBaseApkFile(pkg);
                            if (!copyApk(targetFile, file)) {
                                Logger.warn(TAG, "copy asset failed: %s -> %s", pkg, targetFile);
                            } else {
                                int ret1 = installPackageFromPath(context, pkg, targetFile.getPath());
                                if (ContextHolder.INSTALL_SUCCEEDED == ret1) {
                                    ret.add(pkg);
                                }
                            }
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Installs each requested package from the APK the system already has
     * (ApplicationInfo.sourceDir), and logs and skips packages the package manager does not know.
     * Returns the packages that installed successfully.
     */
    private static List<String> installPackagesFromSystem(Context context, List<String> packageNames, AsyncTask task) {
        LinkedList ret = new LinkedList();
        PackageManager pm = ContextHolder.getInstance().getPackageManager();
        Iterator iterator = packageNames.iterator();

        while (iterator.hasNext()) {
            String pkg = (String) iterator.next();
            if (task.isCancelled()) {
                Logger.debug(TAG, "task is canceled");
                break;
            }

            try {
                ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
                int ret1 = installPackageFromPath(context, pkg, info.sourceDir);
                if (ContextHolder.INSTALL_SUCCEEDED == ret1) {
                    ret.add(pkg);
                }
            } catch (PackageManager.NameNotFoundException ignored) {
                Logger.debug(TAG, "no package: %s", pkg);
            }
        }

        return ret;
    }

    /**
     * Streams the provider's APK into targetFile, creating parent folders and the file if needed.
     * Returns true only after the whole stream is written, and false on any exception. The finally
     * block closes input, output and the source descriptor on every path, including the early
     * return.
     */
    private static boolean copyApk(File targetFile, AssetFileDescriptor source) {
        boolean success = false;
        FileInputStream input = null;
        FileOutputStream output = null;
        Logger.debug(TAG, "start copy apk: %s", targetFile);

        boolean result;
        try {
            if (!targetFile.exists()) {
                targetFile.getParentFile().mkdirs();
                targetFile.createNewFile();
                if (!targetFile.exists()) {
                    Logger.error(TAG, "create target file failed: %s", targetFile);
                    return false;
                }
            }

            byte[] buffer = new byte[4096];
            // FileOutputStream truncates an existing file, so a leftover APK is overwritten rather
            // than appended to.
            output = new FileOutputStream(targetFile);
            input = source.createInputStream();

            while (true) {
                // read returns the number of bytes it placed in the buffer, up to 4096, or -1 at
                // the end of the stream, and only that many bytes are written.
                int offset = input.read(buffer);
                if (offset == -1) {
                    break;
                }

                output.write(buffer, 0, offset);
            }

            Logger.debug(TAG, "finish copy apk: %s", targetFile);
            success = true;
            result = true;
            return result;
        } catch (Exception e) {
            Logger.logException(TAG, "copyApk exception: " + targetFile, e);
            result = success;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Logger.logException(TAG, "close input stream exception", e);
                }
            }

            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    Logger.logException(TAG, "close output stream exception", e);
                }
            }

            if (source != null) {
                try {
                    source.close();
                } catch (IOException e) {
                    Logger.logException(TAG, "close source stream exception", e);
                }
            }

        }

        return result;
    }

    /**
     * Adds the 64-bit install flag when Install64Status enables it for the package. The caller
     * compares the returned status with INSTALL_SUCCEEDED.
     */
    private static int installPackageFromPath(Context context, String packageName, String path) {
        int flags = Install64Status.isEnabled(context, packageName) ? ContextHolder.FLAG_64BIT : 0;
        return ContextHolder.getInstance().installPackage(path, flags);
    }

    /**
     * Background GMS installer. Its callback lists and installed flag are read and changed only
     * while PluginAppHelper.lock is held.
     */
    private static class AppInstallTask extends AsyncTask<String, Integer, List<String>> {
        private final List<Runnable> successCallbacks = new LinkedList();
        private final List<Runnable> failCallbacks = new LinkedList();
        /**
         * Set when finishInstall runs. After that, installGms replaces the task and addCallbacks
         * runs new success callbacks at once.
         */
        private boolean installed;
        private Context context;

        private AppInstallTask(Context ctx) {
            this.context = ctx;
        }

        @Override
        protected List<String> doInBackground(String... pkgs) {
            return installMissingPackages(pkgs);
        }

        @Override
        protected void onCancelled(List<String> results) {
            notifyCancelled(results);
        }

        @Override
        protected void onPostExecute(List<String> results) {
            notifySuccess(results);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            onProgress(progress);
        }

        /**
         * Drops packages already installed in the clone environment, then installs the rest from
         * the host plugin or from the system, as checkGmsSupported decides.
         */
        protected List<String> installMissingPackages(String... pkgs) {
            List missing = new ArrayList();
            int count = pkgs.length;

            for (int i = 0; i < count; ++i) {
                String pkg = pkgs[i];
                if (ContextHolder.getInstance().isInstalled(pkg)) {
                    Logger.debug(PluginAppHelper.TAG, "already installed: %s", pkg);
                } else {
                    Logger.debug(PluginAppHelper.TAG, "package to install: %s", pkg);
                    missing.add(pkg);
                }
            }

            if (PluginAppHelper.checkGmsSupported()) {
                Logger.debug(PluginAppHelper.TAG, "need GMS from host plugin");
                return PluginAppHelper.installPackagesFromHostPlugin(this.context, missing, this);
            } else {
                Logger.debug(PluginAppHelper.TAG, "need GMS from system");
                return PluginAppHelper.installPackagesFromSystem(this.context, missing, this);
            }
        }

        protected void onProgress(Integer... progress) {
        }

        protected void notifySuccess(List<String> successPackages) {
            this.finishInstall(true, successPackages);
        }

        protected void notifyCancelled(List<String> results) {
            Logger.debug(PluginAppHelper.TAG, "onCancelled: %s", results);
            this.finishInstall(false, results);
        }

        /**
         * Runs on the main thread under lock. A task cancelled after its work finished still
         * counts as a failure. Only one of the two callback lists runs, and both are then cleared
         * so no callback runs twice.
         */
        private void finishInstall(boolean success, List<String> results) {
            synchronized (PluginAppHelper.lock) {
                if (this.isCancelled()) {
                    Logger.debug(PluginAppHelper.TAG, "installation is finish (canceled): %b, %s", success, results);
                    success = false;
                } else {
                    Logger.debug(PluginAppHelper.TAG, "installation is finish: %b, %s", success, results);
                }

                List callbacks = success ? this.successCallbacks : this.failCallbacks;
                Iterator callbackList = callbacks.iterator();

                while (callbackList.hasNext()) {
                    Runnable runnable = (Runnable) callbackList.next();
                    // Callbacks run while lock is held. A callback that calls installGms or
                    // cancelInstallGms takes the same lock again on the same thread, which Java
                    // monitors allow.
                    runnable.run();
                }

                this.successCallbacks.clear();
                this.failCallbacks.clear();
                this.installed = true;
                // A cancelled task finishes after a newer one may have taken its place.
                if (PluginAppHelper.installTask == this) {
                    PluginAppHelper.installTask = null;
                }
                // Every package in results, including partial results from a cancelled task, is
                // reported to ActivityManagerHelper as installed.
                if (results != null) {
                    Iterator iterator = results.iterator();

                    while (iterator.hasNext()) {
                        String pkg = (String) iterator.next();
                        ActivityManagerHelper.INSTANCE.onPackageInstalled(pkg, true);
                    }
                }

            }
        }

        /**
         * Before the task finishes, both callbacks are queued. After it finishes, only the success
         * callback runs, at once on the caller's thread, and the error callback is dropped. Null
         * callbacks are ignored.
         */
        private void addCallbacks(Runnable callback, Runnable errorCallback) {
            synchronized (PluginAppHelper.lock) {
                if (this.installed) {
                    if (callback != null) {
                        callback.run();
                    }
                } else {
                    if (callback != null) {
                        this.successCallbacks.add(callback);
                    }

                    if (errorCallback != null) {
                        this.failCallbacks.add(errorCallback);
                    }
                }

            }
        }
    }
}
