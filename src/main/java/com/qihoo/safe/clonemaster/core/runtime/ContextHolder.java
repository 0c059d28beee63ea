/*
 * Keeps the registry of clones both in memory and on disk. getInstance returns a single shared
 * instance, and builds a new one whenever the running application changes. refreshPackages lists a
 * clone only when its host directory holds a readable clone.properties and its APK copy exists.
 * install parses the APK, copies it, writes the record, stores the info and broadcasts ADDED.
 * Uninstall removes the entry and the record at once; stopping processes and deleting the
 * environment happen later on one background thread, followed by the REMOVED broadcast.
 */
package com.qihoo.safe.clonemaster.core.runtime;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.RemoteException;

import com.qihoo.safe.clonemaster.core.am.ActivityManagerHelper;
import com.qihoo.safe.clonemaster.core.am.ProcessRecord;
import com.qihoo.safe.clonemaster.core.client.InstallerService;
import com.qihoo.safe.clonemaster.core.core.PluginEnvironment;
import com.qihoo.safe.clonemaster.core.core.PluginExtras;
import com.qihoo.safe.clonemaster.core.util.CrashActions;
import com.qihoo.safe.clonemaster.core.util.Logger;
import com.qihoo.safe.clonemaster.core.utils.IntentHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The registry of clones: each is a copy of an app's APK at PluginEnvironment.getBaseApkFile with
 * a record beside it, so the list survives a restart. Installs, queries and uninstalls go here.
 */
public class ContextHolder {
    private static final String TAG = ContextHolder.class.getSimpleName();

    /**
     * install returns one of these three codes; the two failure codes are also passed to the
     * listener's onFailed.
     */
    public static final int INSTALL_SUCCEEDED = 1;
    public static final int INSTALL_FAILED_INVALID_APK = -2;
    public static final int INSTALL_FAILED_COPY = -4;

    /** installPackage flag: the clone runs as 64-bit. */
    public static final int FLAG_64BIT = 2;

    /**
     * The record file in each clone's host plugin directory; refreshPackages only lists a
     * directory that has one.
     */
    private static final String RECORD_FILE = "clone.properties";
    /**
     * Activities and meta-data are parsed so that activity queries on the clones can be answered
     * from the stored PackageInfo.
     */
    private static final int PARSE_FLAGS = PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA;

    /**
     * A single daemon thread runs background installs and uninstall cleanup in the order they were
     * submitted, and it does not keep the process alive.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    private static ContextHolder instance;

    private final Context context;
    /**
     * Installed clones, in the order the directory listing gave them. Every access synchronizes on
     * the map itself, because a LinkedHashMap is not thread-safe.
     */
    private final Map<String, PackageInfo> packages = new LinkedHashMap<String, PackageInfo>();
    /**
     * Install records, keyed by package. The map is concurrent because install, uninstall and
     * getPluginPackages use it outside the packages lock.
     */
    private final Map<String, Properties> records = new ConcurrentHashMap<String, Properties>();
    /**
     * The parsed info of each clone whose APK is still being copied, so getPackageInfo can answer
     * before the install ends.
     */
    private final Map<String, PackageInfo> installingPackages = new ConcurrentHashMap<String, PackageInfo>();
    /**
     * The last progress value, from 0 to 100, for each package; an entry exists only while an
     * install runs, which is what isInstalling checks.
     */
    private final Map<String, Integer> installProgress = new ConcurrentHashMap<String, Integer>();

    /** The registry of the running application. */
    public static synchronized ContextHolder getInstance() {
        Context app = currentApplication();
        // A new registry is built when none exists or the application has changed. A null
        // application keeps the current instance, but on the very first call the registry is built
        // with a null context.
        if (instance == null || (app != null && instance.context != app)) {
            instance = new ContextHolder(app);
        }
        return instance;
    }

    /** Activity queries on the clones. */
    public static ContextHolder getPluginManager() {
        return getInstance();
    }

    private static Context currentApplication() {
        try {
            // Any reflection failure gives null.
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    ContextHolder(Context context) {
        this.context = context;
        // Loading happens in the constructor, on the caller's thread, so the first getInstance
        // call does disk and package manager work.
        refreshPackages();
    }

    public Context getContext() {
        return context;
    }

    public Context getHostContext() {
        return context;
    }

    /** The system's package manager. */
    public PackageManager getPackageManager() {
        return context.getPackageManager();
    }

    /** A random id of this installation, kept in the preferences. */
    public String getIdentifier() {
        SharedPreferences prefs = context.getSharedPreferences("engine", Context.MODE_PRIVATE);
        String id = prefs.getString("identifier", null);
        // The id is made on the first call and saved with apply, which writes in the background;
        // later calls read the saved value.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("identifier", id).apply();
        }
        return id;
    }

    /** Reads the clones from disk again. */
    public void refreshPackages() {
        // The clones are collected into a separate map, which replaces the contents under the
        // lock, so readers never see a half-filled list.
        Map<String, PackageInfo> loaded = new LinkedHashMap<String, PackageInfo>();
        File hostDir = PluginEnvironment.getHostDir();
        // A missing host directory, or a listFiles failure, leaves the list empty.
        File[] dirs = hostDir == null ? null : hostDir.listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                String pkg = dir.getName();
                Properties record = readRecord(new File(dir, RECORD_FILE));
                // A clone whose record was deleted by setInstallState is skipped here, even while
                // its APK and other files still exist.
                if (record == null || !PluginEnvironment.getBaseApkFile(pkg).isFile()) {
                    continue;
                }
                PackageInfo info = loadPackageInfo(pkg, record);
                records.put(pkg, record);
                loaded.put(pkg, info);
            }
        }
        synchronized (packages) {
            packages.clear();
            packages.putAll(loaded);
        }
        Logger.debug(TAG, "refreshPackages: %s", loaded.keySet());
    }

    public boolean isInstalled(String packageName) {
        synchronized (packages) {
            return packageName != null && packages.containsKey(packageName);
        }
    }

    public int getInstalledAppCount() {
        synchronized (packages) {
            return packages.size();
        }
    }

    public List<PackageInfo> getInstalledPackages(int flags) {
        synchronized (packages) {
            return new ArrayList<PackageInfo>(packages.values());
        }
    }

    /** The clones installed for the user; a new list the caller may change. */
    public List<PackageInfo> getPluginPackages(int userId) {
        List<PackageInfo> ret = new ArrayList<PackageInfo>();
        for (PackageInfo info : getInstalledPackages(0)) {
            Properties record = records.get(info.packageName);
            // A record without userId counts as user 0, and install always writes 0; a value that
            // is not a number throws NumberFormatException.
            if (record != null && userId == Integer.parseInt(record.getProperty("userId", "0"))) {
                ret.add(info);
            }
        }
        return ret;
    }

    /** A clone's info, also while it installs; null for an unknown package. */
    public PackageInfo getPackageInfo(String packageName, int flags) {
        if (packageName == null) {
            return null;
        }
        synchronized (packages) {
            PackageInfo info = packages.get(packageName);
            // Falls back to installingPackages, so a clone that is still being copied is found
            // here even though isInstalled is false.
            return info != null ? info : installingPackages.get(packageName);
        }
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags) {
        PackageInfo info = getPackageInfo(packageName, flags);
        return info == null ? null : info.applicationInfo;
    }

    /** The install record of a clone (flags, user, custom label), or null. */
    public Properties getInstallRecord(String packageName) {
        return packageName == null ? null : records.get(packageName);
    }

    public ActivityInfo getActivityInfo(ComponentName component, int flags) {
        // isInstalled is checked first, so a package that is only installing answers no
        // activities.
        PackageInfo info = isInstalled(component.getPackageName())
                ? getPackageInfo(component.getPackageName(), 0) : null;
        if (info == null || info.activities == null) {
            return null;
        }
        for (ActivityInfo activity : info.activities) {
            if (component.getClassName().equals(activity.name)) {
                // The returned activity is a new ActivityInfo bound to the clone's
                // ApplicationInfo.
                return cloneActivityInfo(info, activity);
            }
        }
        return null;
    }

    /**
     * The clones' activities that match the intent. A clone's intent filters are the system's for
     * the same package; a clone the system does not know answers a launcher query with its first
     * activity.
     */
    public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags) {
        List<ResolveInfo> ret = new ArrayList<ResolveInfo>();
        ComponentName component = intent.getComponent();
        // An explicit component is looked up directly and never matched against the system's
        // intent filters.
        if (component != null) {
            ActivityInfo activity = getActivityInfo(component, flags);
            if (activity != null) {
                ret.add(toResolveInfo(activity));
            }
            return ret;
        }
        PackageManager pm = getPackageManager();
        for (PackageInfo info : getInstalledPackages(0)) {
            if (intent.getPackage() != null && !intent.getPackage().equals(info.packageName)) {
                continue;
            }
            // The system is asked first with the query limited to the clone's package, which uses
            // the filters of the app installed under that name. If that finds nothing, the query
            // is repeated with no package at all.
            List<ResolveInfo> resolved = pm.queryIntentActivities(new Intent(intent).setPackage(info.packageName), flags);
            if (resolved == null || resolved.isEmpty()) {
                // The open query can return other apps' activities; below, only those whose
                // package equals the clone's are kept.
                resolved = pm.queryIntentActivities(new Intent(intent).setPackage(null), flags);
            }
            boolean found = false;
            for (ResolveInfo systemInfo : resolved) {
                // A system match is kept only when the clone's own PackageInfo has an activity
                // with the same class name.
                ActivityInfo activity = info.packageName.equals(systemInfo.activityInfo.packageName)
                        ? getActivityInfo(new ComponentName(info.packageName, systemInfo.activityInfo.name), flags)
                        : null;
                if (activity != null) {
                    ret.add(toResolveInfo(activity));
                    found = true;
                }
            }
            // For example, a clone whose app is no longer on the device still answers
            // MAIN/LAUNCHER with activities[0] of its APK copy; a clone the system knows, but
            // whose filters matched nothing, gets no entry.
            if (!found && !isKnownToSystem(info.packageName) && isLauncherIntent(intent)
                    && info.activities != null && info.activities.length > 0) {
                ret.add(toResolveInfo(cloneActivityInfo(info, info.activities[0])));
            }
        }
        return ret;
    }

    public ActivityInfo resolveActivityInfo(Intent intent, int flags) {
        List<ResolveInfo> resolved = queryIntentActivities(intent, null, flags);
        // The first match wins; when several clones match, their order is that of the packages
        // map.
        return resolved.isEmpty() ? null : resolved.get(0).activityInfo;
    }

    /** The clone is installed and, with checkApk, its APK copy is still there. */
    public boolean isPackageAvailable(String packageName, boolean checkApk) {
        return isInstalled(packageName)
                && (!checkApk || PluginEnvironment.getBaseApkFile(packageName).isFile());
    }

    /** The intent that starts the clone's launcher activity, or null. */
    public Intent getLaunchIntent(String packageName) {
        if (!isInstalled(packageName)) {
            return null;
        }
        // setPackage limits the query to this clone, and the launcher fallback still applies to a
        // clone the system does not know.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        ActivityInfo activity = resolveActivityInfo(main, 0);
        if (activity == null) {
            return null;
        }
        // setClassName makes the same intent object explicit for the resolved activity.
        return main.setClassName(packageName, activity.name);
    }

    public boolean isInstalling(String packageName) {
        return packageName != null && installProgress.containsKey(packageName);
    }

    public int getInstallProgress(String packageName) {
        Integer progress = packageName == null ? null : installProgress.get(packageName);
        // Gives 0 for a null package or one that is not installing.
        return progress == null ? 0 : progress;
    }

    /** Installs the APK at path as a clone, on the calling thread; returns INSTALL_SUCCEEDED (1) or an error. */
    public int installPackage(String path, int flags) {
        // There is no listener, so progress is reported only through broadcasts.
        return install(path, flags, null);
    }

    /** Installs in the background and reports to the listener. */
    public void installPackage(final String path, final int flags, final InstallerService listener) {
        // Returns at once and drops the result code; the listener gets onFinished or onFailed
        // instead.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                install(path, flags, listener);
            }
        });
    }

    /** State 0 uninstalls the clone: its files go in the background, then REMOVED is broadcast. */
    public void setInstallState(final String packageName, int state) {
        if (state != 0) {
            Logger.warn(TAG, "setInstallState: unknown state %d for %s", state, packageName);
            return;
        }
        synchronized (packages) {
            // The entry leaves the map first, so isInstalled is false at once, before any file is
            // touched.
            if (packages.remove(packageName) == null) {
                Logger.warn(TAG, "uninstall but not installed: %s", packageName);
                return;
            }
        }
        records.remove(packageName);
        // without its record a refresh no longer lists the clone, while its files go below
        IntentHelper.delete(new File(PluginEnvironment.getHostPluginDir(packageName), RECORD_FILE));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Each process that lists the package is stopped before the clone's environment is
                // deleted.
                for (ProcessRecord record : ActivityManagerHelper.INSTANCE.getProcessRecords()) {
                    if (record.packageNames.contains(packageName)) {
                        ActivityManagerHelper.INSTANCE.stopProcess(record.process);
                    }
                }
                PluginEnvironment.deletePluginEnvironment(packageName);
                Logger.info(TAG, "uninstalled: %s", packageName);
                sendPackageBroadcast(CrashActions.getAction(Intent.ACTION_PACKAGE_REMOVED), packageName, null);
            }
        });
    }

    private int install(String path, int flags, InstallerService listener) {
        // Parsing comes before anything is written, so an invalid path leaves nothing behind.
        PackageInfo info = parseArchive(path);
        if (info == null) {
            Logger.error(TAG, "install: invalid APK %s", path);
            notifyFailed(listener, path, INSTALL_FAILED_INVALID_APK);
            return INSTALL_FAILED_INVALID_APK;
        }
        String pkg = info.packageName;
        // From here until the install ends, getPackageInfo finds the parsed info through
        // installingPackages.
        installingPackages.put(pkg, info);
        File apk = PluginEnvironment.getBaseApkFile(pkg);
        try {
            setProgress(listener, pkg, 0);
            // The copy overwrites any earlier APK copy of the package. Progress runs from 0 to 90
            // during the copy, and 100 is set only after the record and the map entry exist.
            copy(new File(path), apk, listener, pkg);
            PluginEnvironment.makePluginEnvironment(pkg);

            Properties record = new Properties();
            record.setProperty("package", pkg);
            record.setProperty("flags", Integer.toString(flags));
            record.setProperty("userId", "0");
            record.setProperty("versionCode", Integer.toString(info.versionCode));
            if (info.versionName != null) {
                record.setProperty("versionName", info.versionName);
            }
            CharSequence label = info.applicationInfo.loadLabel(getPackageManager());
            record.setProperty("label", label == null ? pkg : label.toString());
            // The record is written after the APK copy is complete, so a refresh never lists a
            // clone with a partial APK.
            writeRecord(new File(PluginEnvironment.getHostPluginDir(pkg), RECORD_FILE), record);

            // The stored info points at the clone's own paths, not at the source APK.
            PackageInfo installed = toClone(info);
            records.put(pkg, record);
            synchronized (packages) {
                packages.put(pkg, installed);
            }
        } catch (IOException e) {
            // Only an IOException from the copy or the record write is handled here; the host
            // plugin directory is deleted, so the record is gone and a refresh will not list the
            // clone.
            Logger.error(TAG, "install: copy failed %s", e, path);
            installingPackages.remove(pkg);
            installProgress.remove(pkg);
            IntentHelper.delete(PluginEnvironment.getHostPluginDir(pkg));
            notifyFailed(listener, pkg, INSTALL_FAILED_COPY);
            return INSTALL_FAILED_COPY;
        }
        // The last report comes after the map entry exists, so a listener that sees 100 can
        // already query the clone.
        setProgress(listener, pkg, 100);
        installingPackages.remove(pkg);
        installProgress.remove(pkg);
        Logger.info(TAG, "installed: %s (flags %d)", pkg, flags);
        sendPackageBroadcast(CrashActions.getAction(Intent.ACTION_PACKAGE_ADDED), pkg, null);
        if (listener != null) {
            try {
                listener.onFinished(pkg);
            } catch (RemoteException e) {
                Logger.error(TAG, "onFinished failed", e);
            }
        }
        return INSTALL_SUCCEEDED;
    }

    private void copy(File source, File target, InstallerService listener, String pkg) throws IOException {
        IntentHelper.makeDirs(target.getParentFile());
        // total is at least 1, so an empty source does not divide by zero; progress is scaled to
        // 90, and the final 100 comes from install.
        long total = Math.max(1, source.length());
        long done = 0;
        int reported = 0;
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    int progress = (int) (done * 90 / total);
                    // A report is sent only when progress has risen by 10 or more since the last
                    // one. Example: a 5 MB file read in full 64 KB chunks gives progress of 1.125
                    // per chunk, so reports go out at 10, 20, 30, 40, 50, 60, 70 and 81, and 90 is
                    // never reported.
                    if (progress >= reported + 10) {
                        reported = progress;
                        setProgress(listener, pkg, progress);
                    }
                }
            } finally {
                // Each stream is closed in its own finally, output before input, so both are
                // closed even when a write throws.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private void setProgress(InstallerService listener, String pkg, int progress) {
        // Progress is stored before it is sent, so isInstalling turns true with the first report
        // of 0.
        installProgress.put(pkg, progress);
        Intent intent = new Intent(CrashActions.ACTION_INSTALL_PROGRESS);
        intent.putExtra(PluginExtras.EXTRA_PROGRESS, progress);
        // The intent built here is passed on, so sendPackageBroadcast only adds the package data
        // and extra to it.
        sendPackageBroadcast(CrashActions.ACTION_INSTALL_PROGRESS, pkg, intent);
        if (listener != null) {
            try {
                listener.onProgress(pkg, progress);
            } catch (RemoteException e) {
                Logger.error(TAG, "onProgress failed", e);
            }
        }
    }

    private void notifyFailed(InstallerService listener, String pkg, int error) {
        // A listener's RemoteException is only logged; without a listener, the caller learns of
        // the failure from the return code alone.
        if (listener != null) {
            try {
                listener.onFailed(pkg, error);
            } catch (RemoteException e) {
                Logger.error(TAG, "onFailed failed", e);
            }
        }
    }

    private void sendPackageBroadcast(String action, String pkg, Intent intent) {
        if (intent == null) {
            intent = new Intent(action);
        }
        // The data is a package: URI, with the package name as the scheme-specific part.
        intent.setData(Uri.fromParts("package", pkg, null));
        intent.putExtra(PluginExtras.EXTRA_PACKAGE, pkg);
        // setPackage limits delivery to receivers in the host app's own package.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * The PackageInfo in the archive. When the platform cannot parse it, the system's info of the
     * installed app whose APK this is.
     */
    private PackageInfo parseArchive(String path) {
        // A null path, or one that is not a regular file, gives null before any parsing.
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        PackageManager pm = getPackageManager();
        PackageInfo info = null;
        try {
            // getPackageArchiveInfo can throw on a malformed archive; that is logged and treated
            // as no result.
            info = pm.getPackageArchiveInfo(path, PARSE_FLAGS);
        } catch (RuntimeException e) {
            Logger.warn(TAG, "parse failed: %s, %s", path, e);
        }
        if (info != null && info.applicationInfo != null) {
            // The archive info has no installed location, so both paths are set to the file, which
            // lets resources such as the label be loaded from it.
            info.applicationInfo.sourceDir = path;
            info.applicationInfo.publicSourceDir = path;
            return info;
        }
        // Fallback: when the path is an installed app's APK, that app's full info is taken from
        // the system; this scans every installed package.
        for (PackageInfo installed : pm.getInstalledPackages(0)) {
            ApplicationInfo app = installed.applicationInfo;
            if (app != null && (path.equals(app.sourceDir) || path.equals(app.publicSourceDir))) {
                return getSystemPackageInfo(installed.packageName);
            }
        }
        return null;
    }

    private PackageInfo getSystemPackageInfo(String pkg) {
        try {
            return getPackageManager().getPackageInfo(pkg, PARSE_FLAGS);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private boolean isKnownToSystem(String pkg) {
        try {
            getPackageManager().getApplicationInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A recorded clone's info: from its APK copy, else from the system's same package, else the
     * record itself.
     */
    private PackageInfo loadPackageInfo(String pkg, Properties record) {
        PackageInfo info = parseArchive(PluginEnvironment.getBaseApkFile(pkg).getPath());
        // The APK copy is used only when it parses and names the same package; otherwise the
        // system's installed package of that name is tried.
        if (info == null || !pkg.equals(info.packageName)) {
            info = getSystemPackageInfo(pkg);
        }
        // As a last resort, a minimal info is built from the record alone; it has no activities,
        // so activity queries find nothing for it.
        if (info == null) {
            info = new PackageInfo();
            info.packageName = pkg;
            // A missing versionCode counts as 0; a value that is not a number throws
            // NumberFormatException out of refreshPackages.
            info.versionCode = Integer.parseInt(record.getProperty("versionCode", "0"));
            info.versionName = record.getProperty("versionName");
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            info.applicationInfo.processName = pkg;
            info.applicationInfo.nonLocalizedLabel = record.getProperty("label", pkg);
        }
        return toClone(info);
    }

    /** A copy of the info whose paths are the clone's own. */
    private PackageInfo toClone(PackageInfo source) {
        PackageInfo info = new PackageInfo();
        info.packageName = source.packageName;
        info.versionCode = source.versionCode;
        info.versionName = source.versionName;
        info.firstInstallTime = source.firstInstallTime;
        info.lastUpdateTime = source.lastUpdateTime;
        info.requestedPermissions = source.requestedPermissions;
        // The ApplicationInfo is copied, so setting the clone's paths does not change the source
        // info, which may be the system's.
        ApplicationInfo app = new ApplicationInfo(source.applicationInfo);
        String apk = PluginEnvironment.getBaseApkFile(source.packageName).getPath();
        app.sourceDir = apk;
        app.publicSourceDir = apk;
        app.dataDir = PluginEnvironment.getPluginDataDir(source.packageName).getPath();
        app.nativeLibraryDir = PluginEnvironment.getLibDir(source.packageName).getPath();
        if (app.processName == null) {
            app.processName = source.packageName;
        }
        info.applicationInfo = app;
        if (source.activities != null) {
            info.activities = new ActivityInfo[source.activities.length];
            for (int i = 0; i < source.activities.length; i++) {
                // Each activity is bound to the new ApplicationInfo, so all of them share the
                // clone's paths.
                info.activities[i] = cloneActivityInfo(info, source.activities[i]);
            }
        }
        return info;
    }

    private static ActivityInfo cloneActivityInfo(PackageInfo owner, ActivityInfo source) {
        ActivityInfo activity = new ActivityInfo(source);
        activity.applicationInfo = owner.applicationInfo;
        // An activity without a process of its own runs in the application's process.
        if (activity.processName == null) {
            activity.processName = owner.applicationInfo.processName;
        }
        return activity;
    }

    private static ResolveInfo toResolveInfo(ActivityInfo activity) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = activity;
        return info;
    }

    private static boolean isLauncherIntent(Intent intent) {
        return Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static Properties readRecord(File file) {
        // A missing record means the directory is not a clone; a read error is logged and treated
        // the same way.
        if (!file.isFile()) {
            return null;
        }
        Properties record = new Properties();
        try {
            InputStream in = new FileInputStream(file);
            try {
                record.load(in);
            } finally {
                in.close();
            }
            return record;
        } catch (IOException e) {
            Logger.error(TAG, "readRecord failed: %s", e, file);
            return null;
        }
    }

    private static void writeRecord(File file, Properties record) throws IOException {
        // Parent directories are created before the record is opened for writing.
        IntentHelper.makeDirs(file.getParentFile());
        OutputStream out = new FileOutputStream(file);
        try {
            record.store(out, null);
        } finally {
            out.close();
        }
    }
}
