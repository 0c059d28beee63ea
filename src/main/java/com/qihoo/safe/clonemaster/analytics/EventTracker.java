/*
 * Records app-usage events in Firebase Analytics and sends breadcrumbs, keys and exceptions to the
 * reporter from ReporterFactory. initialize must run first: it sets the context, analytics,
 * preferences and reporter that the on* methods use. It also registers an activity listener whose
 * resume and pause callbacks drive per-package counters, and it schedules a poke every 8 hours.
 * The counters live in packageCounters, guarded by its monitor. When a package's count reaches
 * zero, a task on the single-thread executor ends its session 5 seconds later unless a resume
 * cancels it first. The install source is stored in preferences and read back on each launch.
 */
package com.qihoo.safe.clonemaster.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.qihoo.safe.clonemaster.core.am.ActivityManagerHelper;
import com.qihoo.safe.clonemaster.core.am.ActivityWatcher;
import com.qihoo.safe.clonemaster.core.am.ProcessRecord;
import com.qihoo.safe.clonemaster.core.core.CrashInfo;
import com.qihoo.safe.clonemaster.core.runtime.ContextHolder;
import com.qihoo.safe.clonemaster.core.util.Logger;
import com.qihoo.safe.clonemaster.core.common.PluginManager;
import com.qihoo.safe.common.lockscreen.LockscreenManager;
import com.qihoo.safe.common.lockscreen.config.LockscreenSettings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tracks and logs user actions.
 */
public enum EventTracker {
    /**
     * The only constant, so every caller shares these fields.
     */
    INSTANCE;

    private static final String logTag = EventTracker.class.getSimpleName();

    /**
     * Null until the first crash, when logCrashDetails loads it once from Analytics.INSTANCE.
     */
    private HashSet<String> monitoredPackages;
    /**
     * There is one core thread, so launch logging and the delayed session-end tasks run one at a
     * time, off the caller's thread.
     */
    private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    private Context context;
    private FirebaseAnalytics analytics;
    /**
     * onPluginStarted writes it. The first start time stored for a package is kept, and later
     * calls leave it unchanged.
     */
    private Map<String, Long> resumeTimes = new HashMap<>();
    private CrashReporter logger;
    private SharedPreferences preferences;
    /**
     * Maps a package name to its live session counter. Every read and write, including the delayed
     * task, happens inside synchronized (packageCounters).
     */
    private final Map<String, PackageActivityCounter> packageCounters = new HashMap<>();

    /**
     * Sets analytics, preferences and logger, which every tracking method dereferences, so this
     * must run before any of them. reinitialize does not set these fields.
     */
    public void initialize(Context context) {
        this.context = context.getApplicationContext();
        Logger.debug(logTag, "init: %s", this.context);

        this.analytics = FirebaseAnalytics.getInstance(this.context);
        // Maps package name to the AppCategory name recorded at install time; onAppLaunched reads
        // it back.
        this.preferences = this.context.getSharedPreferences("package_source", Context.MODE_PRIVATE);
        this.logger = ReporterFactory.create();
        this.logger.init(this.context);

        // Resume increments the package's counter and records the screen. Pause decrements it.
        // Create and destroy only write a log line.
        ActivityManagerHelper.INSTANCE.registerListener(new ActivityWatcher.ActivityListener() {
            @Override
            public void onActivityCreated(ComponentName componentName, int processId) throws RemoteException {
                Logger.info(logTag, "onActivityCreated %s", componentName);
            }

            @Override
            public void onActivityResumed(ComponentName componentName, int processId)
                    throws RemoteException {
                Logger.info(logTag, "onActivityResumed %s", componentName);
                incrementPackageActivity(componentName.getPackageName());
                onPluginScreen(componentName);
            }

            @Override
            public void onActivityPaused(ComponentName componentName, int processId)
                    throws RemoteException {
                Logger.info(logTag, "onActivityPaused %s", componentName);
                decrementPackageActivity(componentName.getPackageName());
            }

            @Override
            public void onActivityDestroyed(ComponentName componentName, int processId)
                    throws RemoteException {
                Logger.info(logTag, "onActivityDestroyed %s", componentName);
            }
        });

        onInitialize();

        // From API 21 on, the poke runs as a JobScheduler job. Older versions use a repeating
        // AlarmManager alarm on PokeService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Periodic poke every 8 h (8*60*60*1000 = 28,800,000 ms) under job id 1. The job is
            // persisted across reboots and may run on any network type.
            JobInfo jobInfo = new JobInfo.Builder(
                    1, new ComponentName(this.context.getPackageName(),
                    PokeJobService.class.getName()))
                    .setPeriodic(8 * 60 * 60 * 1000L)
                    .setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build();
            JobScheduler ss = (JobScheduler) this.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // cancelAll drops every job this app has scheduled, not only id 1. The fresh job then
            // replaces any poke job left from an earlier initialize.
            ss.cancelAll();
            ss.schedule(jobInfo);
        } else {
            Intent activityIntent = new Intent(this.context, PokeService.class);
            // Request code 1 with no flags gives a PendingIntent that matches one built the same
            // way earlier. That lets the cancel below remove a previous alarm before it is armed
            // again.
            PendingIntent contentIntent = PendingIntent.getService(this.context, 1, activityIntent, 0);

            AlarmManager amgr = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
            amgr.cancel(contentIntent);
            // ELAPSED_REALTIME does not wake the device. The first trigger is due now, then
            // roughly every 28,800,000 ms (8 h), with inexact timing.
            amgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime(),
                    8 * 60 * 60 * 1000,
                    contentIntent);
        }
    }

    /**
     * Only swaps the context and reruns onInitialize. The analytics, preferences, reporter and
     * listener from initialize stay in place, so initialize must have run before this.
     */
    public void reinitialize(Context context) {
        this.context = context.getApplicationContext();
        onInitialize();
    }

    private void onInitialize() {
    }

    /**
     * Refreshes the installed-count user property and logs the install with the category id. It
     * then records the category so later launches can report where the app came from.
     */
    public void onAppInstalled(@NonNull String packageName, @NonNull AppCategory category) {
        Logger.debug(logTag, "onAppInstalled %s from %s", packageName, category.toString());
        String num = String.valueOf(ContextHolder
                .getInstance()
                .getInstalledAppCount());
        // The count is sent as a string, for example 3 installed apps gives "3".
        analytics.setUserProperty(UserProperty.NUM_APPS_INSTALLED.toString(), num);

        Bundle bundle = new Bundle();
        bundle.putString(EventParams.paramPackageName, packageName);
        bundle.putInt(EventParams.paramInstallFrom, category.getId());
        analytics.logEvent(EventNames.appInstalled, bundle);

        // The stored value is name(), not the label, because onAppLaunched parses it with valueOf.
        // RecommendGame is stored as "RecommendGame" and read back as id 2, while "recommend_game"
        // would fall back to Unknown.
        preferences.edit().putString(packageName, category.name()).apply();
    }

    public void onAppUninstalled(String packageName) {
        Logger.debug(logTag, "onAppUninstalled %s", packageName);
        String num = String.valueOf(ContextHolder
                .getInstance()
                .getInstalledAppCount());
        analytics.setUserProperty(UserProperty.NUM_APPS_INSTALLED.toString(), num);

        Bundle bundle = new Bundle();
        bundle.putString(EventParams.paramPackageName, packageName);
        analytics.logEvent(EventNames.appUninstalled, bundle);

        // With the source entry gone, a later launch of the same package reads the default Unknown
        // name.
        preferences.edit().remove(packageName).apply();
    }

    /**
     * Unlike a successful install, this neither updates the count property nor writes the
     * preference.
     */
    public void onAppInstallFailed(String packageName, AppCategory category) {
        Logger.debug(logTag, "onAppInstallFailed %s", packageName);

        Bundle bundle = new Bundle();
        bundle.putString(EventParams.paramPackageName, packageName);
        bundle.putInt(EventParams.paramInstallFrom, category.getId());
        analytics.logEvent(EventNames.appInstallFailed, bundle);
    }

    /**
     * The event name is the screen's label with an empty bundle, for example MAIN logs
     * "screen_main". The same label goes to the crash reporter as a breadcrumb.
     */
    public void onScreen(Screen screen) {
        Logger.debug(logTag, "onScreen %s %s", screen.toString(), "PlayStore");
        Bundle bundle = new Bundle();
        analytics.logEvent(screen.toString(), bundle);

        logger.log("Screen: " + screen.toString());
    }

    public void onSubScreen(String activityName) {
        Logger.debug(logTag, "onSubScreen %s", activityName);
        Bundle bundle = new Bundle();
        analytics.logEvent(activityName, bundle);

        logger.log("SubScreen: " + activityName);
    }

    /**
     * Runs on every activity resume. The event name is "screen_" plus the full class name, for
     * example com.example.app.MainActivity becomes "screen_com.example.app.MainActivity".
     */
    public void onPluginScreen(ComponentName componentName) {
        Logger.debug(logTag, "onPluginScreen %s", componentName);
        String name = String.format(Locale.ENGLISH, "screen_%s", componentName.getClassName());
        Bundle bundle = new Bundle();
        analytics.logEvent(name, bundle);

        // These keys are overwritten on each resume, so a later crash report carries the most
        // recently resumed plugin and screen.
        logger.setKey("Plugin", componentName.getPackageName());
        logger.setKey("Screen", name);
        logger.log("Screen: " + name);
    }

    public void onAppLaunchSelected(String packageName) {
        Logger.debug(logTag, "onAppLaunchSelected %s", packageName);
        Bundle bundle = new Bundle();
        bundle.putString(EventParams.paramPackageName, packageName);
        analytics.logEvent(EventNames.appSelected, bundle);
    }

    /**
     * Tracks app launch.
     *
     * @param packageName package name of the launched app
     * @param source      where app is launched
     */
    public void onAppLaunched(final String packageName, final LaunchSource source) {
        // The preference read, plugin lookup and logging run later on the executor, so the event
        // may be logged after this method returns.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A package that was never recorded, or was removed by onAppUninstalled, reads as
                // "Unknown".
                String installFromLabel = preferences.getString(packageName, AppCategory.Unknown.name());
                Logger.debug(logTag, "onAppLaunched %s (installed from %s)(launched from %s)",
                        packageName, installFromLabel, source.toString());

                PluginManager.PluginInfo info = PluginManager.getInstance(context).getPluginInfo(packageName);
                // The app counts as private only when plugin info exists and is flagged private.
                // Missing info reports 0.
                boolean privateApp = info != null && info.isPrivate;

                Bundle bundle = new Bundle();
                bundle.putString(EventParams.paramPackageName, packageName);
                // valueOf throws for a stored string that matches no constant, for example after a
                // constant is renamed. The event then carries Unknown's id, 8.
                try {
                    bundle.putInt(EventParams.paramInstallFrom, AppCategory.valueOf(installFromLabel).getId());
                } catch (Exception e) {
                    bundle.putInt(EventParams.paramInstallFrom, AppCategory.Unknown.getId());
                }
                // The user-property names "launched_from" and "private_app" are used here as event
                // parameter keys.
                bundle.putInt(UserProperty.LAUNCHED_FROM.toString(), source.getId());
                bundle.putInt(UserProperty.PRIVATE_APP.toString(), privateApp ? 1 : 0);
                analytics.logEvent(EventNames.appLaunched, bundle);
            }
        });
    }

    public void onSearchOpened() {
        Logger.debug(logTag, "onSearchOpened");
        Bundle bundle = new Bundle();
        analytics.logEvent(EventNames.searchOpened, bundle);
    }

    public void onInstallAppClicked(String packageName, boolean fromSearch) {
        Logger.debug(logTag, "onInstallAppClicked %s", packageName);
        Bundle bundle = new Bundle();
        bundle.putString(EventParams.paramPackageName, packageName);
        bundle.putInt(EventParams.paramFromSearch, fromSearch ? 1 : 0);
        analytics.logEvent(EventNames.appInstallClicked, bundle);
    }

    /**
     * throwable must not be null, since its stack trace is read first. The order is: Firebase
     * crash report, analytics event, then the detailed dump, which ends with the reporter's
     * logException.
     */
    public void onException(String packageName, CrashInfo crashInfo, Throwable throwable, String[] log, String[] svrLog) {
        Logger.debug(logTag, "onException %s", Arrays.toString(throwable.getStackTrace()));

        FirebaseCrash.report(throwable);

        Bundle bundle = new Bundle();
        bundle.putString(EventParams.paramPackageName, packageName);
        analytics.logEvent(EventNames.appCrash, bundle);

        logCrashDetails(packageName, crashInfo, throwable, log, svrLog);
    }

    public void onDontDisturbMode(boolean enable) {
        Logger.debug(logTag, "onDontDisturbMode %b", enable);
        // The user property holds "enabled" or "disabled". The event, named after the property,
        // carries mode "1" or "0".
        String value = enable ? "enabled" : "disabled";
        analytics.setUserProperty(UserProperty.DONT_DISTURB_MODE.toString(), value);

        Bundle bundle = new Bundle();
        bundle.putString(EventParams.paramMode, enable ? "1" : "0");
        analytics.logEvent(UserProperty.DONT_DISTURB_MODE.toString(), bundle);
    }

    public void onGesturePassword(boolean enable) {
        Logger.debug(logTag, "onGesturePassword %b", enable);
        String value = enable ? "enabled" : "disabled";
        analytics.setUserProperty(UserProperty.GESTURE_PASSWORD.toString(), value);

        Bundle bundle = new Bundle();
        bundle.putString(EventParams.paramMode, enable ? "1" : "0");
        analytics.logEvent(UserProperty.GESTURE_PASSWORD.toString(), bundle);
    }

    public void onIconCustomized(String packageName, String newLabel) {
        Logger.debug(logTag, "onIconCustomized %s to label %s", packageName, newLabel);
        Bundle bundle = new Bundle();
        bundle.putString(EventParams.paramPackageName, packageName);
        bundle.putString(EventParams.paramNewLabel, newLabel);
        analytics.logEvent(EventNames.customizeSet, bundle);
    }

    public void onIconRestored(String packageName) {
        Logger.debug(logTag, "onIconRestored %s", packageName);
        Bundle bundle = new Bundle();
        bundle.putString(EventParams.paramPackageName, packageName);
        analytics.logEvent(EventNames.customizeRestore, bundle);
    }

    /**
     * The stay is in milliseconds, from the first resume of a session to its last pause.
     */
    private void onPluginEnded(String packageName, long stayMillis) {
        Logger.debug(logTag, "onPluginEnded %s for %d ms", packageName, stayMillis);
        Bundle bundle = new Bundle();
        bundle.putString(EventParams.paramPackageName, packageName);
        // The stay is sent as a decimal string, for example 12500 ms becomes "12500".
        bundle.putString(EventParams.paramStayTime, String.valueOf(stayMillis));
        analytics.logEvent(EventNames.appEnded, bundle);
    }

    /**
     * Keeps the earliest start per package. A repeated call does not reset it.
     */
    public void onPluginStarted(String packageName) {
        if (!resumeTimes.containsKey(packageName)) {
            resumeTimes.put(packageName, System.currentTimeMillis());
        }
    }

    public void onCrashDialog(String pkg) {
        Logger.debug(logTag, "onCrashDialog %s", pkg);
        analytics.setUserProperty(UserProperty.CRASH_DIALOG_ENCOUNTERED.toString(), "true");
        Bundle bundle = new Bundle();
        bundle.putString(EventParams.paramPackageName, pkg);
        analytics.logEvent(EventNames.crashDialog, bundle);
        analytics.setUserProperty(UserProperty.CRASH_DIALOG_ENCOUNTERED.toString(), "true");
    }

    /**
     * Logs the poke event, then builds a lockscreen mask for the debug log: 1 means the system
     * lockscreen is enabled and 2 means the user enabled it. Both gives 3, and null settings gives
     * 0.
     */
    public void onPoke() {
        Bundle bundle = new Bundle();
        analytics.logEvent(EventNames.poke, bundle);

        LockscreenSettings settings = LockscreenManager.getInstance().getSettings();
        int enabled = 0;
        if (settings != null) {
            if (settings.isSystemLockscreenEnabled()) {
                enabled |= 1;
            }

            if (settings.isUserEnabled()) {
                enabled |= 2;
            }
        }
        Logger.debug(logTag, "onPoke: %d", enabled);
    }

    public void onAppWallClicked() {
        Logger.debug(logTag, "onAppWallClicked");
        Bundle bundle = new Bundle();
        analytics.logEvent(EventNames.appWallClicked, bundle);
    }

    public void onLockscreenShow() {
        Logger.debug(logTag, "onLockscreenShow");
        trackLockscreenEvent(EventNames.lockscreenShow, null);
    }

    public void onLockscreenHide() {
        Logger.debug(logTag, "onLockscreenHide");
        trackLockscreenEvent(EventNames.lockscreenHide, null);
    }

    public void onLockscreenPresent() {
        Logger.debug(logTag, "onLockscreenPresent");
        trackLockscreenEvent(EventNames.lockscreenPresent, null);
    }

    public void onLockscreenCancelled() {
        Logger.debug(logTag, "onLockscreenCancelled");
        trackLockscreenEvent(EventNames.lockscreenCancelled, null);
    }

    public void onEnterLockscreenUserEnabling() {
        Logger.debug(logTag, "onEnterLockscreenUserEnabling");
        trackLockscreenEvent(EventNames.lockscreenEnterUserEnable, null);
    }

    public void onLeaveLockscreenUserEnabling(boolean userEnabled) {
        Logger.debug(logTag, "onLeaveLockscreenUserEnabling: %b", userEnabled);
        trackLockscreenEvent(EventNames.lockscreenLeaveUserEnable, userEnabled);
    }

    /**
     * The event goes out with an empty bundle. extra appears only in the debug line.
     */
    private void trackLockscreenEvent(String name, Boolean extra) {
        Logger.debug(logTag, "trackLockscreenEvent: %s, %s", name, extra);
        Bundle bundle = new Bundle();
        analytics.logEvent(name, bundle);
    }

    public void onInstallReferrer(String referrer) {
        Logger.info(logTag, "onInstallReferrer %s", referrer);
        Bundle bundle = new Bundle();
        // The parameter key is the same string as the event name, "install_referrer".
        bundle.putString(EventNames.installReferrer, referrer);
        analytics.logEvent(EventNames.installReferrer, bundle);
    }

    public void onViewNews(String jsonData) {
        Bundle bundle = new Bundle();
        analytics.logEvent(EventNames.viewNews, bundle);
    }

    /**
     * Throws IllegalArgumentException for a null or empty package before the map is touched. The
     * first resume creates the counter, and its construction time becomes the session start.
     */
    private void incrementPackageActivity(String pkg) {
        Logger.info(logTag, "packageActivityIncrement %s", pkg);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(pkg), "invalid package name");

        synchronized (packageCounters) {
            PackageActivityCounter counter = packageCounters.get(pkg);
            if (counter == null) {
                counter = new PackageActivityCounter();
                packageCounters.put(pkg, counter);
            }

            // A resume inside the 5-second grace window cancels the pending session end. The
            // counter and its startTime are kept, so pause then resume within 5 s stays one
            // session.
            if (counter.pendingDecrement != null) {
                counter.pendingDecrement.cancel(true);
                counter.pendingDecrement = null;
            }

            counter.increment();
        }
    }

    /**
     * A pause with no counter, such as one with no matching resume, only writes a warning. The
     * session end is scheduled only when the count drops to exactly zero. A count pushed below
     * zero schedules nothing.
     */
    private void decrementPackageActivity(final String packageName) {
        Logger.info(logTag, "packageActivityDecrement %s", packageName);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(packageName), "invalid package name");

        synchronized (packageCounters) {
            PackageActivityCounter counter = packageCounters.get(packageName);
            if (counter == null) {
                Logger.warn(logTag, "packageActivityDecrement with invalid package %s", packageName);
                return;
            }

            // The stay is fixed at this pause. Example: resume at t=0 and pause at t=12,000 gives
            // duration 12,000. If no resume arrives by t=17,000, onPluginEnded reports 12,000 ms.
            final long duration = (System.currentTimeMillis() - counter.startTime);
            if (counter.decrement() == 0) {
                counter.pendingDecrement = executor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (packageCounters) {
                            // A resume that came too late to cancel this task keeps the session.
                            if (counter.activityCount.get() != 0 || packageCounters.get(packageName) != counter) {
                                return;
                            }
                            // Removing the counter means the next resume starts a new session with
                            // a fresh startTime.
                            onPluginEnded(packageName, duration);
                            packageCounters.remove(packageName);
                        }
                    }
                }, 5, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * A null info logs nothing. The split directory fields are read only on API 21 and later.
     * Arrays.toString prints "null" for an absent array.
     */
    private void logApplicationInfo(String prefix, ApplicationInfo info) {
        if (info != null) {
            logger.log(
                    String.format(Locale.ENGLISH,
                            "%s sourceDir: %s",
                            prefix,
                            info.sourceDir));
            logger.log(
                    String.format(Locale.ENGLISH,
                            "%s publicSourceDir: %s",
                            prefix,
                            info.publicSourceDir));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                logger.log(
                        String.format(Locale.ENGLISH,
                                "%s splitSourceDirs: %s",
                                prefix,
                                Arrays.toString(info.splitSourceDirs)));
                logger.log(
                        String.format(Locale.ENGLISH,
                                "%s splitPublicSourceDirs: %s",
                                prefix,
                                Arrays.toString(info.splitPublicSourceDirs)));
            }
        }
    }

    /**
     * Builds the crash context on the reporter: versions of monitored packages, details of the
     * crashed package, crash keys, process records and the two log sections. logException comes
     * last, so the keys and lines above are already recorded when the exception is captured.
     * packageName and crashInfo must not be null.
     */
    private void logCrashDetails(String packageName, CrashInfo crashInfo, Throwable throwable, String[] log, String[] svrLog) {
        if (monitoredPackages == null) {
            monitoredPackages = Analytics.INSTANCE.getMonitoredPackages();
        }

        // Each monitored package gets a key named after itself. The crashed package gets
        // plugin_version only when it is not monitored, because the branches are exclusive.
        for (PackageInfo packageInfo : ContextHolder
                .getInstance()
                .getInstalledPackages(0)) {
            if (monitoredPackages.contains(packageInfo.packageName)) {
                // Versions are cut at the first space, so "2.3.1 beta" becomes "2.3.1". A null
                // version becomes "".
                logger.setKey(packageInfo.packageName,
                        Strings.nullToEmpty(packageInfo.versionName).replaceAll(" .*", ""));
            } else if (packageName.equals(packageInfo.packageName)) {
                String version = Strings.nullToEmpty(packageInfo.versionName).replaceAll(" .*", "");
                logger.setKey("plugin_version", version);

                // A lookup failure, such as an unknown package in PackageManager, is swallowed so
                // that the rest of the report is still sent.
                try {
                    if (packageInfo.applicationInfo != null) {
                        logApplicationInfo("PluginManager", packageInfo.applicationInfo);
                    }
                    logApplicationInfo("PackageManager", ContextHolder
                            .getInstance()
                            .getPackageManager()
                            .getApplicationInfo(packageName, 0));
                } catch (Exception ignored) {
                }
            }
        }

        logger.setKey("package", packageName);
        logger.setKey("process", crashInfo.processName);
        logger.setKey("method", crashInfo.methodName);
        logger.setKey("args", crashInfo.args);
        logger.log(String.format(Locale.ENGLISH, "method: %s", crashInfo.methodName));
        logger.log(String.format(Locale.ENGLISH, "args: %s", crashInfo.args));
        // Marker lines bracket each section. A null log array leaves an empty section between its
        // markers.
        logger.log("=========== crash log start ===========");

        for (ProcessRecord processRecord : ActivityManagerHelper.INSTANCE.getProcessRecords()) {
            logger.log(processRecord.describe());
        }

        if (log != null) {
            for (String l : log) {
                logger.log(l);
            }
        }
        logger.log("=========== crash log finish ===========");
        logger.log("=========== SVR log start ===========");
        if (svrLog != null) {
            for (String l : svrLog) {
                logger.log(l);
            }
        }
        logger.log("=========== SVR log finish ===========");

        logger.logException(throwable);
    }

    /**
     * The source where user clicks an app.
     */
    public enum LaunchSource {
        Launcher("launcher", 1),
        Shortcut("shortcut", 2),
        ;

        private final String label;
        private final int id;

        LaunchSource(String label, int id) {
            this.label = label;
            this.id = id;
        }

        @Override
        public String toString() {
            return label;
        }

        public int getId() {
            return id;
        }

        /**
         * Matches the label case-insensitively. Any unmatched or null label returns Launcher.
         */
        public static LaunchSource fromLabel(String label) {
            for (LaunchSource launchSource : LaunchSource.values()) {
                if (launchSource.toString().equalsIgnoreCase(label)) {
                    return launchSource;
                }
            }
            return Launcher;
        }
    }

    /**
     * Holds one package's session: its start time, the number of resumed activities, and the
     * delayed session-end task, if one is pending.
     */
    private static class PackageActivityCounter {
        long startTime = System.currentTimeMillis();
        AtomicInteger activityCount = new AtomicInteger(0);
        ScheduledFuture pendingDecrement;

        PackageActivityCounter() {
        }

        int increment() {
            return activityCount.incrementAndGet();
        }

        int decrement() {
            return activityCount.decrementAndGet();
        }
    }

    /**
     * The source where user installs an app.
     */
    public enum AppCategory {
        /**
         * Ids 1 to 8 are sent as install_from. The constant's name() is what gets persisted, so
         * renaming a constant makes stored values fall back to Unknown on launch.
         */
        RecommendSocial("recommend_social", 1),
        RecommendGame("recommend_game", 2),
        AppRecommendSocial("app_recommend_social", 3),
        AppRecommendGame("app_recommend_game", 4),
        AppGame("app_games", 5),
        AppOthers("app_others", 6),
        DependentPackage("dependent_package", 7),
        Unknown("unknown", 8);

        private final String label;
        private final int id;

        AppCategory(String label, int id) {
            this.label = label;
            this.id = id;
        }

        @Override
        public String toString() {
            return label;
        }

        public int getId() {
            return id;
        }
    }

    public enum Screen {
        MAIN("screen_main"),
        INSTALL("screen_install"),
        CUSTOMIZE("screen_customize"),
        SETTINGS("screen_settings"),
        BITS64("screen_64bits"),
        FEEDBACK("screen_feedback"),
        LOADING("screen_loading"),
        SPLASH("screen_splash"),
        RECOMMEND("screen_recommend"),
        GUIDE("screen_guide"),
        ;

        private final String label;

        Screen(String label) {
            this.label = label;
        }

        /**
         * MAIN.formatName("tab") returns "screen_main_tab".
         */
        public String formatName(String subName) {
            return String.format(Locale.ENGLISH, "%s_%s", toString(), subName);
        }

        /**
         * MAIN.formatIndexedName("tab", 2) returns "screen_main_tab_2".
         */
        public String formatIndexedName(String subName, int i) {
            return String.format(Locale.ENGLISH, "%s_%s_%d", toString(), subName, i);
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * toString returns the name that Firebase receives as the property or parameter key.
     */
    private enum UserProperty {
        NUM_APPS_INSTALLED("num_apps_installed", 1),
        DONT_DISTURB_MODE("dont_disturb_mode", 2),
        GESTURE_PASSWORD("gesture_password", 3),
        INSTALL_FROM("install_from", 4),
        CRASH_DIALOG_ENCOUNTERED("crash_dialog_encountered", 5),
        LAUNCHED_FROM("launched_from", 6),
        PRIVATE_APP("private_app", 7),
        APP_MARKET("app_market", 8),
        LOCKSCREEN_ENABLED("lockscreen_enabled", 9);

        private final String name;
        private final int id;

        UserProperty(String name, int id) {
            this.name = name;
            this.id = id;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Extends the Firebase Param constants class, so the library's parameter names are reachable
     * alongside these.
     */
    private static class EventParams extends FirebaseAnalytics.Param {
        static String paramPackageName = "package_name";
        static String paramFromSearch = "from_search";
        static String paramMode = "mode";
        static String paramInstallFrom = "install_from";
        static String paramNewLabel = "new_label";
        static String paramStayTime = "stay_time";
    }

    /**
     * Extends the Firebase Event constants class, so the library's event names are reachable
     * alongside these.
     */
    private static class EventNames extends FirebaseAnalytics.Event {
        static String appInstalled = "app_installed";
        static String appUninstalled = "app_uninstalled";
        static String appInstallFailed = "app_install_failed";
        static String appInstallClicked = "app_install_clicked";
        static String appSelected = "app_selected";
        static String appLaunched = "app_launched";
        static String appEnded = "app_ended";
        static String adBannerClicked = "ad_banner_clicked";
        static String adAppsClicked = "ad_apps_clicked";
        static String searchOpened = "search_opened";
        static String customizeSet = "customize_set";
        static String customizeRestore = "customize_restore";
        static String crashDialog = "crash_dialog";
        static String appCrash = "app_crash";
        static String systemCrash = "system_crash";
        static String poke = "poke";
        static String appWallClicked = "app_wall_clicked";
        static String lockscreenShow = "lockscreen_show";
        static String lockscreenHide = "lockscreen_hide";
        static String lockscreenPresent = "lockscreen_present";
        static String lockscreenCancelled = "lockscreen_cancelled";
        static String lockscreenEnterUserEnable = "lockscreen_enter_user_enable";
        static String lockscreenLeaveUserEnable = "lockscreen_leave_user_enable";
        static String installReferrer = "install_referrer";
        static String viewNews = "view_news";
    }
}
