/*
 * Lists apps for the chooser in one of two modes fixed at construction. In plugin mode it returns
 * the packages ContextHolder knows as plugins plus installed ones not already among them;
 * otherwise every non-excluded package with a launcher activity, then the remaining non-excluded
 * installed packages. buildApp turns each package into an App with icon, label and whether
 * PluginManager has it enabled. A PackageChangeReceiver, registered while a listener is held,
 * reports package add and remove so the list can be reloaded, and relays install progress to
 * EventBus as AppItem and InstallProgress events.
 */
package com.qihoo.safe.clonemaster.appchooser.installed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.model.AppItem;
import com.qihoo.safe.clonemaster.model.InstallProgress;
import com.qihoo.safe.clonemaster.appchooser.App;
import com.qihoo.safe.clonemaster.appchooser.AppIconLoader;
import com.qihoo.safe.clonemaster.appchooser.AppProvider;
import com.qihoo.safe.clonemaster.core.util.CrashActions;
import com.qihoo.safe.clonemaster.core.util.Logger;
import com.qihoo.safe.clonemaster.core.common.PluginManager;
import com.qihoo.safe.clonemaster.core.core.PluginExtras;
import com.qihoo.safe.clonemaster.core.runtime.ContextHolder;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class InstalledAppRepo implements AppProvider {
    private static final String TAG = InstalledAppRepo.class.getSimpleName();

    /**
     * The static block adds the launcher category once at class load, so this MAIN/LAUNCHER query
     * matches only activities shown in a launcher.
     */
    private final static Intent LAUNCHER_INTENT = new Intent(Intent.ACTION_MAIN);

    static {
        LAUNCHER_INTENT.addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Filled from the gms_packages string array resource; only the launchable listing consults it,
     * so plugin mode includes these packages.
     */
    private final Set<String> excludedPackages = new HashSet<>();
    private boolean pluginMode = false;
    private WeakReference<AppListListener> listener = new WeakReference<>(null);

    /**
     * ContextHolder supplies the package lists and intent queries for both listings, while
     * packageManager serves icons, labels and one lookup in the receiver.
     */
    private ContextHolder pluginManager = ContextHolder.getInstance();

    private PackageManager packageManager;
    private PackageChangeReceiver receiver;
    private AppIconLoader iconLoader;

    private Context context;

    public InstalledAppRepo(Context context, boolean pluginMode) {
        this.packageManager = context.getPackageManager();
        this.receiver = new PackageChangeReceiver();
        this.iconLoader = new AppIconLoader(context.getResources());
        this.pluginMode = pluginMode;
        this.context = context;

        String[] gmsPackages = context.getResources().getStringArray(R.array.gms_packages);
        this.excludedPackages.addAll(Arrays.asList(gmsPackages));
    }

    public InstalledAppRepo(Context context) {
        this(context, false);
    }

    private boolean isExcluded(String packageName) {
        return excludedPackages.contains(packageName);
    }

    /**
     * For each installed package a linear scan over plugins decides whether to append it, so a
     * package already among the plugins is not added again. Example: plugins {a, b} and installed
     * {b, c} give a, b (the plugin entry), c.
     */
    private List<App> listPluginApps() {
        List<App> ret = new LinkedList<>();
        try {
            List<PackageInfo> plugins = pluginManager.getPluginPackages(0);
            List<PackageInfo> hosts = pluginManager.getInstalledPackages(0);
            for (PackageInfo host: hosts) {
                boolean hit = false;
                for (PackageInfo plugn:plugins) {
                    if (host.packageName.equals(plugn.packageName)) {
                        hit = true;
                        break;
                    }
                }
                if(!hit)plugins.add(host);
            }
            Logger.debug(TAG, "plugins: %s", plugins);
            if (plugins != null) {
                for (PackageInfo pkginfo : plugins) {
                    ret.add(buildApp(packageManager, pkginfo, pkginfo.applicationInfo.publicSourceDir));
                }
            }

        } catch (Exception e) {
            // Any exception, even from one bad entry, abandons the rest and returns what was built
            // so far.
            Logger.error(TAG, "exception", e);
        }
        return ret;
    }

    private List<App> listLaunchableApps() {
        List<App> ret = new LinkedList<>();

        // Each launcher activity gives one ResolveInfo, so a package with two launcher activities
        // appears twice; the set below collapses them to one package.
        List<ResolveInfo> launchers = pluginManager.queryIntentActivities(LAUNCHER_INTENT, null, PackageManager.GET_META_DATA);
        if (launchers != null) {
            Set<String> pkgs = new HashSet<>();
            for (ResolveInfo info : launchers) {
                if (!isExcluded(info.activityInfo.packageName)) {
                    pkgs.add(info.activityInfo.packageName);
                }
            }

            // A package whose lookup or build throws is logged and skipped without affecting the
            // others, and since it stays in pkgs the second pass does not retry it.
            for (String pkg : pkgs) {
                try {
                    PackageInfo pi = pluginManager.getPackageInfo(pkg, 0);
                    ret.add(buildApp(packageManager, pi, pi.applicationInfo.publicSourceDir));
                } catch (Exception e) {
                    Logger.error(TAG, "getPackageInfo exception", e);
                }
            }
            // Adds installed packages without a launcher activity, skipping excluded ones and
            // those already in pkgs, so launchable apps come first; this pass runs only when the
            // launcher query returned a list.
            List<PackageInfo> pkgs2 = pluginManager.getInstalledPackages(0);
            for (PackageInfo info : pkgs2) {
                if (!isExcluded(info.packageName) && !pkgs.contains(info.packageName)) {
                    try {
                        ret.add(buildApp(packageManager, info, info.applicationInfo.publicSourceDir));
                    } catch (Exception e) {
                        Logger.error(TAG, "getPackageInfo exception", e);
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public List<App> getApps() {
        // The mode flag is read on each call but only set by the constructor.
        return pluginMode ? listPluginApps() : listLaunchableApps();
    }

    @Override
    public void registerListener(final AppListListener listener) {
        // The receiver is registered only when no listener is held; replacing a live listener just
        // swaps the reference.
        if (this.listener.get() == null) {
            receiver.register(context);
        }
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public void unregisterListener(AppListListener listener) {
        // Clears whichever listener is held, whatever the argument passed.
        receiver.unregister(context);
        this.listener = new WeakReference<>(null);
    }

    /**
     * Like the APK builder, icon and label fall back to the default icon and package name, and the
     * passed ApplicationInfo's paths are overwritten with path.
     */
    private App buildApp(PackageManager packageManager, PackageInfo pkgInfo, String path) {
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

        PluginManager.PluginInfo pluginInfo = PluginManager.getInstance(this.context)
                .getPluginInfo(pkgInfo.packageName);
        // False when PluginManager has no record for the package, otherwise its enabled flag.
        app.pluginEnabled = pluginInfo != null && pluginInfo.enabled;

        return app;
    }

    /**
     * Registers at most once, guarded by registered, and warns instead of failing on a repeated
     * register or an unregister without a prior register.
     */
    private class PackageChangeReceiver extends BroadcastReceiver {
        private boolean registered = false;

        private void register(Context context) {
            if (registered) {
                Logger.warn(TAG, "register but already registered");
                return;
            }
            Logger.debug(TAG, "register");
            final IntentFilter filter = new IntentFilter();
            // Action names go through CrashActions.getAction, so the filter matches those mapped
            // strings; addDataScheme applies to every action, so the progress broadcast must also
            // carry a package: data URI to be received.
            filter.addAction(CrashActions.getAction(Intent.ACTION_PACKAGE_ADDED));
            filter.addAction(CrashActions.getAction(Intent.ACTION_PACKAGE_REMOVED));
            filter.addAction(CrashActions.ACTION_INSTALL_PROGRESS);
            filter.addDataScheme("package");
            context.registerReceiver(this, filter);
            registered = true;
        }

        private void unregister(Context context) {
            // A failing unregister is swallowed and the flag reset, so a later register is not
            // blocked.
            try {
                if (registered) {
                    Logger.debug(TAG, "unregister");
                    context.unregisterReceiver(this);
                    registered = false;
                } else {
                    Logger.warn(TAG, "unregister but never registered");
                }
            } catch (Exception e) {
                registered = false;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(TAG, "onReceive: %s", intent);
            if (intent.getAction().equals(CrashActions.getAction(Intent.ACTION_PACKAGE_ADDED)) ||
                    intent.getAction().equals(CrashActions.getAction(Intent.ACTION_PACKAGE_REMOVED))) {
                AppListListener l = listener.get();
                if (l != null) {
                    l.onAppListChanged();
                }
            } else if (CrashActions.ACTION_INSTALL_PROGRESS.equals(intent.getAction())) {
                String pkgName = intent.getStringExtra(PluginExtras.EXTRA_PACKAGE);
                int progress = intent.getIntExtra(PluginExtras.EXTRA_PROGRESS, 0);
                // A missing progress extra reads as 0. At 0 the package is looked up in the system
                // PackageManager first, then in ContextHolder, and an AppItem is posted before the
                // progress event, so subscribers see the item before its first progress.
                if (progress == 0) {
                    PackageInfo pi = null;
                    try {
                        pi = packageManager.getPackageInfo(pkgName, 0);
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    if(pi == null){
                        pi = ContextHolder.getInstance().getPackageInfo(pkgName, 0);
                    }
                    if (pi == null) {
                        Logger.warn(TAG, "BeginInstall invalid package name %s", pkgName);
                        // Returning here also skips the InstallProgress post for this broadcast.
                        return;
                    }
                    App app = buildApp(packageManager, pi, pi.applicationInfo.publicSourceDir);
                    EventBus.getDefault().post(new AppItem(app, pkgName));
                }
                // Posted for every progress value, 0 included, once the start case has been
                // handled.
                EventBus.getDefault().post(new InstallProgress(pkgName, progress));
            }

        }
    }
}
