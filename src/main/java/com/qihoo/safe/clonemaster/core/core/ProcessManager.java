/*
 * Classifies the current process once, by name, as the framework's service, dexopt, plugin or main
 * process, and answers later queries from that stored result. init must run before the is*Process
 * checks; until then the type is null and all four checks return false. The class also reads
 * process names: its own from the cached ActivityThread, or another process's by pid from the
 * running-process list.
 */
package com.qihoo.safe.clonemaster.core.core;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.qihoo.safe.clonemaster.core.CoreConfig;
import com.qihoo.safe.clonemaster.core.util.Logger;
import com.qihoo.safe.clonemaster.core.runtime.ContextHolder;
import com.qihoo.safe.clonemaster.core.hook.ServiceHookManager;

import java.util.List;

import mirror.android.app.ActivityThreadRef;
import mirror.android.app.IActivityManagerRef;

public class ProcessManager {
    private static final String TAG = ProcessManager.class.getSimpleName();

    private enum ProcessType {
        PROCESS_TYPE_PLUGIN,
        PROCESS_TYPE_MAIN,
        PROCESS_TYPE_SVR,
        PROCESS_TYPE_DEXOPT
    }

    private static ProcessType processType;

    public static void init() {
        String procName = getCurrentProcessName();
        // ".SVR" and ".DEX" must match exactly, any other name starting with ".P" is a plugin
        // process, and everything else counts as main, a null name too.
        if (TextUtils.equals(procName, CoreConfig.getPluginPackageName() + ".SVR")) {
            processType = ProcessType.PROCESS_TYPE_SVR;
        } else if (TextUtils.equals(procName, CoreConfig.getPluginPackageName() + ".DEX")) {
            processType = ProcessType.PROCESS_TYPE_DEXOPT;
        } else if (procName != null && procName.startsWith(CoreConfig.getPluginPackageName() + ".P")) {
            processType = ProcessType.PROCESS_TYPE_PLUGIN;
        } else {
            processType = ProcessType.PROCESS_TYPE_MAIN;
        }
        Logger.debug(TAG, "init, processType: %s (%s)", processType, procName);
    }

    public static String getCurrentProcessName() {
        return ActivityThreadRef.getProcessName.call(HostProcessInfo.getActivityThread());
    }

    /**
     * Finds the name of the process with the given pid by a linear scan. It returns null when the
     * pid is absent, when the list is null, or when the query throws, and a thrown exception is
     * logged.
     */
    public static String getOriginProcessName(int pid) {
        Object activityManager = ServiceHookManager.getService("activity");
        try {
            List<ActivityManager.RunningAppProcessInfo> processes;
            // If ServiceHookManager.getService gives no activity service object, the public
            // ActivityManager from the app context is used. Otherwise that object is queried
            // through its reflection mirror.
            if (activityManager == null) {
                processes = ((ActivityManager) ContextHolder.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
            } else {
                processes = IActivityManagerRef.getRunningAppProcesses.call(activityManager);
            }
            if (processes == null) {
                return null;
            }
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info != null && info.pid == pid) {
                    return info.processName;
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "getOriginProcessName exception", e);
        }
        return null;
    }

    public static boolean isPluginProcess() {
        return processType == ProcessType.PROCESS_TYPE_PLUGIN;
    }

    public static boolean isMainProcess() {
        return processType == ProcessType.PROCESS_TYPE_MAIN;
    }

    public static boolean isSvrProcess() {
        return processType == ProcessType.PROCESS_TYPE_SVR;
    }

    public static boolean isDexoptProcess() {
        return processType == ProcessType.PROCESS_TYPE_DEXOPT;
    }
}
