/*
 * Reads and writes boolean SharedPreferences, by default in the "clone_master" file. Each file is
 * opened with MODE_MULTI_PROCESS added to the requested mode, so values written by another process
 * are reloaded. Each read or write logs the key with the current time.
 */
package com.qihoo.safe.clonemaster.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.qihoo.safe.clonemaster.core.util.Logger;

public class PrefUtils {

    private static final String TAG = PrefUtils.class.getSimpleName();

    public static SharedPreferences getPrefs(Context context, String prefFileName, int mode) {
        // The OR keeps the caller's mode bits. Every getter and setter here passes 0, which gives
        // private mode plus the multi-process flag.
        return context.getSharedPreferences(prefFileName, mode | Context.MODE_MULTI_PROCESS);
    }

    public static boolean getBooleanPref(Context context, String name, boolean defValue) {
        return getBooleanPrefByName(context, "clone_master", name, defValue);
    }

    public static void setBooleanPref(Context context, String name, boolean value) {
        setBooleanPrefByName(context, "clone_master", name, value);
    }

    public static boolean getBooleanPrefByName(Context context, String prefFileName, String name, boolean defValue) {
        Logger.debug(TAG, "getBooleanPref " + name + ", " + System.currentTimeMillis());
        SharedPreferences prefs = getPrefs(context, prefFileName, 0);
        return prefs.getBoolean(name, defValue);
    }

    @SuppressLint("CommitPrefEdits")
    public static void setBooleanPrefByName(Context context, String prefFileName, String name, boolean value) {
        Logger.debug(TAG, "setBooleanPref " + name + ", " + System.currentTimeMillis());
        SharedPreferences prefs = getPrefs(context, prefFileName, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(name, value);
        // apply changes the in-memory value at once and writes to disk in the background, so a
        // failed write is not reported to the caller.
        editor.apply();
    }
}
