// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics): breadcrumbs and keys are kept in memory and written to the device log with each non-fatal exception; there is no Crashlytics server here.
package com.crashlytics.android;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.TreeMap;

public class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static final int MAX_LOG_LINES = 64;
    private static final ArrayDeque<String> logLines = new ArrayDeque<>();
    private static final Map<String, String> keys = new TreeMap<>();

    public static synchronized void log(String message) {
        if (logLines.size() == MAX_LOG_LINES) {
            logLines.removeFirst();
        }
        logLines.addLast(message);
    }

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    public static synchronized void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal exception, keys " + keys + ", log " + logLines, throwable);
    }
}
