/*
 * Keeps an in-memory map from package name to App for each launchable package that is not a system
 * package, plus whitelisted system ones, and rebuilds it when packages are added, changed or
 * removed. Every load runs on one background HandlerThread, so loads run one at a time in the
 * order posted; runAfterLoad relies on that order to reach the main thread after them. init must
 * be called once before any load, because it sets the context and PackageManager and posts the
 * first load. Readers get copies of the map taken under its lock.
 */
package com.qihoo.safe.clonemaster.appchooser.packages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.analytics.Analytics;
import com.qihoo.safe.clonemaster.appchooser.App;
import com.qihoo.safe.clonemaster.core.CoreConfig;
import com.qihoo.safe.clonemaster.core.util.Logger;
import com.qihoo.safe.clonemaster.recommend.RecommendLists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppLoader extends BroadcastReceiver {
    private static final String TAG = AppLoader.class.getSimpleName();
    /**
     * Once the static block adds CATEGORY_LAUNCHER, this intent matches the activities shown in a
     * launcher, which is what loadApps queries.
     */
    private static final Intent mainIntent = new Intent(Intent.ACTION_MAIN);
    private PackageManager packageManager;

    /**
     * Package names from the gms_packages array resource; loadApps leaves these out.
     */
    private final Set<String> gmsPackages = new HashSet<String>();
    /**
     * Left empty on debuggable hosts, so nothing is dropped there.
     */
    private final Set<String> filterPackages = new HashSet<String>();

    private Context context;

    private Handler handler;

    private static AppLoader instance;

    /**
     * System packages that may still be listed; filled once, lazily, on the loader thread.
     */
    private HashSet<String> systemPackages = new HashSet<String>();


    static {
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private HandlerThread loaderThread = new HandlerThread("system_apps_loader");

    /**
     * Shared between the loader thread and callers of getApps and getAppMap; every access goes
     * through synchronized (apps).
     */
    private Map<String, App> apps;

    private AppLoader () {
        loaderThread.start();
        handler = new Handler(loaderThread.getLooper());
        apps = new HashMap<String, App>();
    }

    public static AppLoader getInstance() {
        if(instance == null) {
            instance = new AppLoader();
        }
        return instance;
    }

    public void init(final Context context) {
        this.context = context;
        packageManager = this.context.getPackageManager();
        gmsPackages.addAll(Arrays.asList(context.getResources().getStringArray(R.array.gms_packages)));

        // Debuggable hosts keep all apps
        if(!CoreConfig.isHostDebuggable()) {
            filterPackages.addAll(Arrays.asList(context.getResources().getStringArray(R.array.filter_packages)));
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The lock is held through the whole first load, so a getApps call made meanwhile
                // waits for it rather than seeing an empty list.
                synchronized (apps) {
                    Map<String, App> systemApps = loadApps();
                    apps.putAll(systemApps);
                }
            }
        });

        IntentFilter watchFilter = new IntentFilter();
        watchFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        watchFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        watchFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        watchFilter.addDataScheme("package");
        this.context.registerReceiver(this, watchFilter);
    }

    private Map<String, App> loadApps() {

        Map<String, App> tempApps = new HashMap<String, App>();

        // A package with several launcher activities appears once per activity here; the
        // candidates set below keeps each name once.
        final List<ResolveInfo> resolves = packageManager.queryIntentActivities(mainIntent, 0);

        Set<String> candidates = new HashSet<String>();

        // First collect all candidates
        for(ResolveInfo resolve : resolves) {
            if (!isSelf(resolve.activityInfo.packageName)
                    && !isGmsPackage(resolve.activityInfo.packageName)
                    && !isFiltered(resolve.activityInfo.packageName)) {
                candidates.add(resolve.activityInfo.packageName);
            }
        }

        // Runs before the loop because the FLAG_SYSTEM test below consults systemPackages.
        loadSystemPackages();

        // Then add apps
        for(String packageName : candidates) {
            try {
                // A package removed between the query and this call throws; the error is logged
                // and that package is left out.
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                // Skip system packages unless they are whitelisted
                if(((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
                        || systemPackages.contains(packageName)) {
                    tempApps.put(packageName, toApp(packageInfo));
                }
            } catch (Exception e) {
                Logger.error(TAG, "getInstalledPackages failed", e);
            }
        }

        return tempApps;
    }

    private void loadSystemPackages() {
        // If all three sources give nothing, the set stays empty and they are asked again on the
        // next load.
        if(systemPackages.isEmpty()) {
            systemPackages.addAll(Analytics.INSTANCE.getWhitelistedPackages());
            systemPackages.addAll(RecommendLists.getGamePackages());
            systemPackages.addAll(RecommendLists.getSocialPackages());
        }
    }

    private boolean isSelf(String packageName) {
        return context.getPackageName().equals(packageName);
    }

    private boolean isGmsPackage(String packageName) {
        return gmsPackages.contains(packageName);
    }

    private boolean isFiltered(String packageName) {
        return filterPackages.contains(packageName);
    }

    private App toApp(PackageInfo packageInfo) {
        App app = new App();
        app.icon = IconCache.getInstance().getIcon(context, packageInfo.applicationInfo);
        try {
            // If the label lookup throws, the package name serves as the label.
            app.label = packageManager.getApplicationLabel(packageInfo.applicationInfo);
        } catch (Exception e) {
            app.label = packageInfo.packageName;
        }
        app.info = packageInfo;
        app.sourceDir = packageInfo.applicationInfo.sourceDir;
        return app;
    }

    public List<App> getApps() {
        synchronized (apps) {
            // Returns a new list so callers can iterate without holding the lock.
            return new ArrayList<App>(apps.values());
        }
    }

    public Map<String, App> getAppMap() {
        synchronized (apps) {
            return new HashMap<String, App>(apps);
        }
    }

    /** Runs the task on the main thread once the loads queued so far have run. */
    public void runAfterLoad(final Runnable task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(task);
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(Intent.ACTION_PACKAGE_ADDED.equals(action)
                || Intent.ACTION_PACKAGE_CHANGED.equals(action)
                || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The new map is built outside the lock and swapped in under it, so readers
                    // keep seeing the old contents until the reload is done, never a half-filled
                    // map.
                    Map<String, App> systemApps = loadApps();
                    synchronized (apps) {
                        apps.clear();
                        apps.putAll(systemApps);
                    }
                }
            });
        }
    }
}
