/*
 * Takes a list of selected apps as the first execute argument and, on a background thread, checks
 * each app's package info against every PackageFilter. Apps that match any filter are kept, and
 * the matching filters' package names are gathered. It then picks from AppLoader's apps those
 * named by a filter that are neither selected nor installed. On the main thread, onPostExecute
 * queues installs for those dependencies first, then for every selected app, each group sorted by
 * AppComparator. Install events go to the InstallerService callback and EventTracker. Finally the
 * listener receives the filter-matching apps and the dependencies.
 */
package com.qihoo.safe.clonemaster.installer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.qihoo.safe.clonemaster.analytics.EventTracker;
import com.qihoo.safe.clonemaster.appchooser.App;
import com.qihoo.safe.clonemaster.appchooser.packages.PackageFilter;
import com.qihoo.safe.clonemaster.appchooser.packages.AppLoader;
import com.qihoo.safe.clonemaster.core.util.Logger;
import com.qihoo.safe.clonemaster.core.runtime.ContextHolder;
import com.qihoo.safe.clonemaster.core.client.InstallerService;
import com.qihoo.safe.clonemaster.util.AppComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Resolves the dependencies of the selected apps in the background, then installs them.
 */

public class DependencyInstallTask extends AsyncTask<Object, Void, Object> {
    private static final String TAG = DependencyInstallTask.class.getSimpleName();

    public interface DependencyCallback {
        /**
         *
         * @param selected The selected apps that require other packages
         * @param dependecies The required apps that are neither selected nor installed
         */
        void onResult(List<App> selected, List<App> dependecies);
    }

    private InstallerService callback;
    private Context context;
    private DependencyCallback listener;
    /**
     * Filled in doInBackground and read in onPostExecute; AsyncTask makes writes from the
     * background step visible to onPostExecute.
     */
    private List<App> installableApps = new ArrayList<>();

    public DependencyInstallTask(Context context, InstallerService callback, DependencyCallback listener) {
        this.context = context;
        this.callback = callback;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... args) {
        // args[0] must be a List<App>. An empty list still reaches onPostExecute, and the listener
        // then gets two empty lists.
        List<App> selectedApps = (List<App>) args[0];
        List<PackageFilter> filters = PackageFilter.getFilters();
        Set<String> dependentPackageNames = new HashSet<>();
        List<App> dependencies = new ArrayList<>();

        for (App app: selectedApps) {
            String packageName = app.info.packageName;
            try {
                PackageInfo packageInfo;
                try {
                    // An app whose package the PackageManager cannot find is logged and skipped,
                    // and it is not counted as requiring anything.
                    packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.exception(TAG, "getDependencyList() name not found exception: " + packageName, e);
                    continue;
                }

                boolean isRequired = false;
                // Every matching filter contributes, so an app matching two filters adds both name
                // sets; because the names go into a set, a package needed by several apps is
                // listed once.
                for (PackageFilter filter : filters) {
                    if (filter.matches(packageInfo)) {
                        dependentPackageNames.addAll(filter.getPackageNames());
                        isRequired = true;
                    }
                }

                if (isRequired) {
                    installableApps.add(app);
                }
            } catch (Exception e) {
                // Any other failure for one app is logged, and the loop moves on to the next app.
                Logger.exception(TAG, "getDependencyList() exception: " + packageName, e);
            }
        }

        List<App> availableApps = AppLoader.getInstance().getApps();
        for (App app : availableApps) {
            String packageName = app.info.packageName;
            // Only apps known to AppLoader can become dependencies. For example, a filter naming p
            // and q, with p selected and q installed, yields no dependencies.
            if (dependentPackageNames.contains(packageName) && !selectedApps.contains(app) &&
                    !ContextHolder.getInstance().isInstalled(packageName)) {
                dependencies.add(app);
            }
        }

        ResolveResult result = new ResolveResult();
        result.apps = selectedApps;
        result.dependencies = dependencies;

        return result;
    }

    @Override
    protected void onPostExecute(Object input) {
        ResolveResult result = (ResolveResult) input;
        List<App> dependencies = result.dependencies;
        // Both sorts reorder the lists in place, including the list the caller passed in.
        Collections.sort(dependencies, AppComparator.COMPARATOR);
        for (App obj: dependencies) {
            // Dependencies are tracked as DependentPackage, while selected apps keep their own
            // category.
            installApk(new File(obj.sourceDir), EventTracker.AppCategory.DependentPackage);
        }

        // the selected apps are queued after their dependencies
        List<App> apps = result.apps;
        Collections.sort(apps, AppComparator.COMPARATOR);
        for (App obj : apps) {
            installApk(new File(obj.sourceDir), obj.category);
        }

        if (listener != null) {
            // The first list holds only selected apps that matched a filter, not every selected
            // app.
            listener.onResult(installableApps, dependencies);
        }
    }

    private void installApk(final File apk, final EventTracker.AppCategory category) {
        Logger.info(TAG, "installApk: %s", apk);
        // Each event goes to the InstallerService callback when one was given, then to
        // EventTracker. onPluginStarted is reported on every progress update, not only the first.
        ContextHolder.getInstance().installPackage(apk.getPath(), 0, new InstallerService.InstallListener() {
            @Override
            public void onProgress(String pkgName, int progress) throws RemoteException {
                if (callback != null)
                    callback.onProgress(pkgName, progress);
                EventTracker.INSTANCE.onPluginStarted(pkgName);
            }

            @Override
            public void onFinished(String pkgName) throws RemoteException {
                Logger.info(TAG, "onFinished (%s)", pkgName);
                if (callback != null)
                    callback.onFinished(pkgName);
                EventTracker.INSTANCE.onAppInstalled(pkgName, category);
            }

            @Override
            public void onFailed(String pkgName, int error) throws RemoteException {
                Logger.info(TAG, "onFailed (%s): %d", pkgName, error);
                if (callback != null)
                    callback.onFailed(pkgName, error);
                EventTracker.INSTANCE.onAppInstallFailed(pkgName, category);
            }
        });
    }

    /**
     * Carries both lists from doInBackground to onPostExecute, which receives a single result
     * object.
     */
    private static class ResolveResult {
        List<App> apps;
        List<App> dependencies;
    }

}
