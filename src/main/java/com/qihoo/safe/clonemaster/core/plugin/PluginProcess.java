package com.qihoo.safe.clonemaster.core.plugin;

import android.os.Process;

import com.qihoo.safe.clonemaster.core.am.ActivityManagerHelper;
import com.qihoo.safe.clonemaster.core.am.ProcessRecord;
import com.qihoo.safe.clonemaster.core.util.Logger;

/** The clone that runs in this process. */
public class PluginProcess {
    private static final String TAG = PluginProcess.class.getSimpleName();
    private static final PluginProcess instance = new PluginProcess();

    public static PluginProcess getInstance() {
        return instance;
    }

    /** The clone's package run in this process, or null. */
    public String getPackageName() {
        ProcessRecord record = ActivityManagerHelper.INSTANCE.findProcessRecord(Process.myPid());
        return record == null ? null : record.getPackageName();
    }

    /** The crash went to the app: this process ends without the system's crash dialog. */
    public void onCrashReported() {
        Logger.info(TAG, "crash reported, ending process of %s", getPackageName());
        Process.killProcess(Process.myPid());
    }
}
