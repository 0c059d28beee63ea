/*
 * Crash-reporting contract: call init with a context first, then send log lines, string keys and
 * exceptions.
 */
package com.qihoo.safe.clonemaster.analytics;

import android.content.Context;

interface CrashReporter {
    void init(Context context);

    void log(String message);

    void setKey(String key, String value);

    void logException(Throwable throwable);
}
