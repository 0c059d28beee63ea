/*
 * Bound service that adds log lines from its clients to the crash reporter. onCreate builds a new
 * reporter and an ILogService stub. Each remote log call is written as "tag: message", and the
 * thread id is left out.
 */
package com.qihoo.safe.clonemaster.analytics;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import java.util.Locale;

public class LogService extends Service {
    private CrashReporter crashReporter;
    private ILogService binder;

    @Override
    public void onCreate() {
        super.onCreate();

        crashReporter = ReporterFactory.create();
        binder = new ILogService.Stub() {
            @Override
            public void log(int tid, String tag, String message) throws RemoteException {
                crashReporter.log(String.format(Locale.ENGLISH, "%s: %s", tag, message));
            }
        };
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder.asBinder();
    }
}
