package com.qihoo.safe.clonemaster.core;

import com.qihoo.safe.clonemaster.analytics.EventTracker;
import com.qihoo.safe.clonemaster.core.core.CrashInfo;

/**
 * Hands a clone's crash, received from its process, to the app's crash tracking.
 */
public class CrashReporter {
    private static final CrashReporter instance = new CrashReporter();

    public static CrashReporter getInstance() {
        return instance;
    }

    public void report(String packageName, CrashInfo crashInfo, Throwable throwable, String[] logs, String[] svrLogs) {
        EventTracker.INSTANCE.onException(packageName, crashInfo, throwable, logs, svrLogs);
    }
}
