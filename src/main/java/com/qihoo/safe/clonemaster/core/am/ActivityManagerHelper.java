package com.qihoo.safe.clonemaster.core.am;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import com.qihoo.safe.clonemaster.core.CoreConfig;
import com.qihoo.safe.clonemaster.core.core.PluginExtras;
import com.qihoo.safe.clonemaster.core.core.ProcessManager;
import com.qihoo.safe.clonemaster.core.hook.ServiceHookManager;
import com.qihoo.safe.clonemaster.core.runtime.ContextHolder;
import com.qihoo.safe.clonemaster.core.util.CrashActions;
import com.qihoo.safe.clonemaster.core.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bookkeeping of the processes that run clones and of their activities, and the watchers told of
 * those activities.
 */
public enum ActivityManagerHelper {
    INSTANCE;

    private static final String TAG = ActivityManagerHelper.class.getSimpleName();

    static final int ACTIVITY_CREATED = 0;
    static final int ACTIVITY_RESUMED = 1;
    static final int ACTIVITY_PAUSED = 2;

    private final List<ProcessRecord> processRecords = new ArrayList<ProcessRecord>();
    private final List<ActivityWatcher> watchers = new CopyOnWriteArrayList<ActivityWatcher>();
    private int resumedActivities;

    /**
     * Starts a clone's activity for the user. The clone runs through ClonedProcessLauncher; a
     * launch that fails is reported as a crash of the package.
     */
    public void launchIntent(Intent intent, int userId) {
        ActivityInfo info = ContextHolder.getPluginManager().resolveActivityInfo(intent, 0);
        if (info == null) {
            Logger.warn(TAG, "launchIntent but no activity: %s", intent);
            return;
        }
        String processName = info.processName != null ? info.processName : info.packageName;
        // The stand-in runs the clone in this process, so this process is set up as the clone's.
        ProcessRecord record = initProcess(info.packageName, processName, userId);
        Logger.info(TAG, "launchIntent: %s in %s", intent, record);
        ClonedProcessLauncher.start(ContextHolder.getInstance().getHostContext(), intent, info, record);
    }

    public ProcessRecord findProcessRecord(String packageName, String processName, int userId) {
        synchronized (processRecords) {
            for (ProcessRecord record : processRecords) {
                if (record.userId == userId && record.packageNames.contains(packageName)
                        && (processName == null || processName.equals(record.processName))) {
                    return record;
                }
            }
        }
        return null;
    }

    public ProcessRecord findProcessRecord(int pid) {
        synchronized (processRecords) {
            for (ProcessRecord record : processRecords) {
                if (record.pid == pid) {
                    return record;
                }
            }
        }
        return null;
    }

    /** Records that this process runs the clone's process; returns the record. */
    public ProcessRecord initProcess(String packageName, String processName, int userId) {
        ProcessManager.init();
        ServiceHookManager.installHooks(ContextHolder.getInstance().getHostContext(),
                ActivityManagerHelper.class.getClassLoader());
        int pid = Process.myPid();
        ProcessRecord record = findProcessRecord(packageName, processName, userId);
        if (record == null) {
            record = new ProcessRecord(pid, CoreConfig.getPluginPackageName() + ".P:" + processName,
                    processName, packageName, userId);
        }
        record.pid = pid;
        // Each clone keeps its own record; the latest comes first for findProcessRecord(pid) and
        // holds every package run in the pid, which the hooks map to the host.
        synchronized (processRecords) {
            for (ProcessRecord other : processRecords) {
                for (String name : other.packageNames) {
                    if (other.pid == pid && !record.packageNames.contains(name)) {
                        record.packageNames.add(name);
                    }
                }
            }
            processRecords.remove(record);
            processRecords.add(0, record);
        }
        return record;
    }

    /** Ends the host process that runs clones and forgets its records. */
    public void stopProcess(String process) {
        List<ProcessRecord> stopped = new ArrayList<ProcessRecord>();
        synchronized (processRecords) {
            for (ProcessRecord record : new ArrayList<ProcessRecord>(processRecords)) {
                if (record.process != null && record.process.equals(process)) {
                    processRecords.remove(record);
                    stopped.add(record);
                }
            }
        }
        for (ProcessRecord record : stopped) {
            Logger.info(TAG, "stopProcess: %s", record);
            if (record.pid > 0 && record.pid != Process.myPid()) {
                Process.killProcess(record.pid);
            }
            // Tells the app (LoadingActivity) that the clone's process ended.
            Intent dead = new Intent(CrashActions.ACTION_PROCESS_DEAD).setPackage(CoreConfig.getPluginPackageName());
            ContextHolder.getInstance().getHostContext().sendBroadcast(dead.putExtra(PluginExtras.EXTRA_PROCESS_RECORD, record));
        }
    }

    public List<ProcessRecord> getProcessRecords() {
        synchronized (processRecords) {
            return new ArrayList<ProcessRecord>(processRecords);
        }
    }

    /** A clone's activity was created in its process. */
    public void onActivityCreated(IBinder token, ActivityInfo info, Intent intent, int taskId,
                                  ComponentName caller, int userId) {
        Logger.debug(TAG, "onActivityCreated: %s, task %d, from %s", info.name, taskId, caller);
        notifyWatchers(ACTIVITY_CREATED, new ComponentName(info.packageName, info.name), userId);
    }

    public void registerListener(ActivityWatcher watcher) {
        if (watcher != null && !watchers.contains(watcher)) {
            watchers.add(watcher);
        }
    }

    public void unregisterListener(ActivityWatcher watcher) {
        watchers.remove(watcher);
    }

    /**
     * A clone was (re)installed; with stopRunning, its running processes end so that the next
     * launch loads the new APK.
     */
    public void onPackageInstalled(String packageName, boolean stopRunning) {
        Logger.debug(TAG, "onPackageInstalled: %s", packageName);
        if (stopRunning) {
            for (ProcessRecord record : getProcessRecords()) {
                if (record.packageNames.contains(packageName)) {
                    stopProcess(record.process);
                }
            }
        }
    }

    /** Some clone activity is in the foreground. */
    public boolean isActive() {
        synchronized (watchers) {
            return resumedActivities > 0;
        }
    }

    /** The engine's latest log lines, at most max of them (0: all). */
    public String[] getLogs(int max) {
        String[] logs = Logger.getLogs();
        if (max > 0 && logs.length > max) {
            return Arrays.copyOfRange(logs, logs.length - max, logs.length);
        }
        return logs;
    }

    void notifyWatchers(int event, ComponentName component, int userId) {
        synchronized (watchers) {
            if (event == ACTIVITY_RESUMED) {
                resumedActivities++;
            } else if (event == ACTIVITY_PAUSED && resumedActivities > 0) {
                resumedActivities--;
            }
        }
        for (ActivityWatcher watcher : watchers) {
            try {
                switch (event) {
                    case ACTIVITY_CREATED:
                        watcher.onActivityCreated(component, userId);
                        break;
                    case ACTIVITY_RESUMED:
                        watcher.onActivityResumed(component, userId);
                        break;
                    case ACTIVITY_PAUSED:
                        watcher.onActivityPaused(component, userId);
                        break;
                    default:
                        watcher.onActivityDestroyed(component, userId);
                        break;
                }
            } catch (RemoteException e) {
                Logger.error(TAG, "watcher failed: %s", e, watcher);
            }
        }
    }
}
