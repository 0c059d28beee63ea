/*
 * Sends crash data to Crashlytics. init starts Fabric once per process, and a static flag guards
 * it. Before each log, key or exception call, the current ContextHolder identifier is written as a
 * log line.
 */
package com.qihoo.safe.clonemaster.analytics;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.qihoo.safe.clonemaster.core.runtime.ContextHolder;

import io.fabric.sdk.android.Fabric;

class CrashlyticsReporter implements CrashReporter {
    /**
     * The flag is static, so it is shared by every instance ReporterFactory creates, and Fabric
     * starts only once.
     */
    private static boolean initialized = false;

    @Override
    public void init(Context context) {
        if (!initialized) {
            Fabric.with(context.getApplicationContext(), new Crashlytics());
            initialized = true;
        }
    }

    private void refreshUserIdentifier() {
        Crashlytics.log(ContextHolder
                .getInstance()
                .getIdentifier());
    }

    @Override
    public void logException(Throwable throwable) {
        refreshUserIdentifier();
        Crashlytics.logException(throwable);
    }

    @Override
    public void log(String msg) {
        refreshUserIdentifier();
        Crashlytics.log(msg);
    }

    @Override
    public void setKey(String key, String value) {
        refreshUserIdentifier();
        Crashlytics.setString(key, value);
    }
}
