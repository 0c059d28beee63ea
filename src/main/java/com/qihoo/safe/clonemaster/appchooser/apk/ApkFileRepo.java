/*
 * Offers as apps the APK archives lying directly in the public Downloads directory, parsed by the
 * PackageManager without installing them. getApps rescans the folder on every call and builds App
 * entries with icon and label, with no caching. registerListener keeps one weakly held listener
 * and starts both a FileObserver on Downloads and a receiver for external-storage app
 * availability. Either source calls onAppListChanged so the caller can call getApps again, and
 * unregisterListener stops both.
 */
package com.qihoo.safe.clonemaster.appchooser.apk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.FileObserver;

import com.qihoo.safe.clonemaster.appchooser.App;
import com.qihoo.safe.clonemaster.appchooser.AppIconLoader;
import com.qihoo.safe.clonemaster.appchooser.AppProvider;
import com.qihoo.safe.clonemaster.core.util.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ApkFileRepo implements AppProvider {
    private static final String TAG = ApkFileRepo.class.getSimpleName();

    /**
     * Resolved once at class load and shared by all instances; the observer and the scan both use
     * this path.
     */
    private static final File downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    // Notifies the listener whenever the Downloads directory changes
    private FileObserver observer  = new FileObserver(downloadsDirectory.getAbsolutePath(),
            FileObserver.MODIFY | FileObserver.CREATE | FileObserver.DELETE | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF) {

        // Every watched event is reported, whatever the file or its name, and this runs on the
        // FileObserver's own thread rather than the main thread.
        @Override
        public void onEvent(int event, String path) {
            AppListListener l = listener.get();
            if (null != l) {
                l.onAppListChanged();
            }
        }
    };

    /**
     * Held weakly so the repo does not keep the listener alive; an empty reference means none is
     * set, which registerListener uses to decide whether to register the receiver.
     */
    private WeakReference<AppListListener> listener = new WeakReference<>(null);

    private PackageManager packageManager;
    private ExternalAppsReceiver receiver;
    private AppIconLoader iconLoader;
    private Context context;

    public ApkFileRepo(Context context) {
        this.packageManager = context.getPackageManager();
        this.receiver = new ExternalAppsReceiver();
        this.iconLoader = new AppIconLoader(context.getResources());
        this.context = context;
    }

    @Override
    public List<App> getApps() {
        List<App> ret = new LinkedList<>();

        // A failure while scanning or building is logged, and the entries collected so far are
        // returned, possibly an empty list, instead of throwing.
        try {
            List<PackageInfo> apks = scanApkFiles(packageManager, downloadsDirectory);
            Logger.debug(TAG, "apks: %s in %s", apks, downloadsDirectory);
            if (apks != null) {
                for (PackageInfo pkgInfo : apks) {
                    // scanApkFiles already set publicSourceDir to the file's absolute path, so
                    // buildApp receives the APK's own path.
                    ret.add(buildApp(packageManager, pkgInfo, pkgInfo.applicationInfo.publicSourceDir));
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "getInstalledPackages failed", e);
        }

        return ret;
    }

    private List<PackageInfo> scanApkFiles(PackageManager packageManager, File root) {

        List<PackageInfo> ret = new ArrayList<>();
        // listFiles gives null when the directory is missing or unreadable, which yields an empty
        // result; only direct children are checked, subfolders are not searched.
        File[] files = root.listFiles();
        if (files != null) {
            for (File item : files) {
                // The suffix alone decides and case is ignored, so "Game.APK" qualifies whatever
                // its content.
                if (item.getName().toLowerCase().endsWith(".apk")) {
                    try {
                        // For a file it cannot parse this returns null; the exception on the next
                        // line is then caught, so the file is logged and skipped.
                        PackageInfo pkgInfo = packageManager.getPackageArchiveInfo(item.getAbsolutePath(), 0);
                        // A parsed archive has no install path, so both dirs are pointed at the
                        // file so that icon and label can be loaded from it.
                        pkgInfo.applicationInfo.sourceDir = item.getAbsolutePath();
                        pkgInfo.applicationInfo.publicSourceDir = item.getAbsolutePath();

                        ret.add(pkgInfo);
                    } catch (Exception e) {
                        Logger.error(TAG, "invalid apk: %s", item);
                    }
                }
            }
        }

        return ret;


    }

    @Override
    public void registerListener(final AppListListener l) {
        // The receiver is registered only when no listener is held, while the observer is
        // restarted on every call.
        if (null == listener.get()) {
            receiver.register(context);
        }

        listener = new WeakReference<>(l);
        observer.startWatching();
    }

    @Override
    public void unregisterListener(AppListListener l) {
        // Clears whichever listener is held, whatever the argument, and stops both change sources.
        receiver.unregister(context);
        listener = new WeakReference<>(null);
        observer.stopWatching();
    }

    /**
     * Icon and label fall back to the default activity icon and the package name if loading
     * throws. The path is also written into the passed ApplicationInfo, so the caller's object is
     * changed.
     */
    public App buildApp(PackageManager packageManager, PackageInfo pkgInfo, String path) {
        App app = new App();
        pkgInfo.applicationInfo.sourceDir = path;
        pkgInfo.applicationInfo.publicSourceDir = path;
        try {
            app.icon = iconLoader.loadIcon(packageManager, pkgInfo.applicationInfo);
        } catch (Exception e) {
            app.icon = packageManager.getDefaultActivityIcon();
        }

        try {
            app.label = packageManager.getApplicationLabel(pkgInfo.applicationInfo);
        } catch (Exception e) {
            app.label = pkgInfo.packageName;
        }

        app.sourceDir = path;
        app.info = pkgInfo;
        return app;
    }

    /**
     * The registered flag makes register and unregister no-ops when repeated, so the context never
     * sees a double registration or an unregister of an unknown receiver.
     */
    private class ExternalAppsReceiver extends BroadcastReceiver {

        private boolean registered;

        public void register(Context context) {
            if (!registered) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
                filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
                context.registerReceiver(this, filter);
                registered = true;
            }
        }

        public void unregister(Context context) {
            if (registered) {
                context.unregisterReceiver(this);
                registered = false;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The outer listener field is read when the broadcast arrives, so once it is cleared
            // broadcasts are dropped.
            AppListListener l = listener.get();
            if (null != l) {
                l.onAppListChanged();
            }
        }
    }

}
