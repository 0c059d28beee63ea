/*
 * Wraps android.util.Log for the ads package behind one static switch. Each level formats its
 * message and writes to logcat only while enabled is true. info and error calls also go to an
 * optional LogSink. The sink receives the raw message and arguments whether or not logging is
 * enabled.
 */
package com.lorbevel.ads;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

class Logger {

    /**
     * Set through AdManager.setDebug and off until then.
     */
    public static boolean enabled = false;

    private static final String tag = Logger.class.getSimpleName();

    private static LogSink sink;

    private static final String[] levels = new String[]{"X", "X", "V", "D", "I", "W", "E", "A"};

    private static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    private static final Calendar calendar = Calendar.getInstance();

    private static String prefix = "";

    private static int pid = android.os.Process.myPid();

    public static void verbose(String tag, String msg, Object... args) {
        verbose(tag, msg, null, args);
    }

    public static void verbose(String tag, String msg, Throwable t, Object... args) {
        print(Log.VERBOSE, tag, msg, args, t);
    }

    public static void debug(String tag, String msg, Object... args) {
        debug(tag, msg, null, args);
    }

    public static void debug(String tag, String msg, Throwable t, Object... args) {
        print(Log.DEBUG, tag, msg, args, t);
    }

    public static void info(String tag, String msg, Object... args) {
        info(tag, msg, null, args);
    }

    public static void info(String tag, String msg, Throwable t, Object... args) {
        print(Log.INFO, tag, msg, args, t);
        if (sink != null) { sink.log(Log.INFO, tag, msg, t, args); }
    }

    public static void error(String tag, String msg, Object... args) {
        error(tag, msg, null, args);
    }

    public static void error(String tag, String msg, Throwable t, Object... args) {
        print(Log.ERROR, tag, msg, args, t);
        if (sink != null) { sink.log(Log.ERROR, tag, msg, t, args); }
    }

    private static void print(int priority, String t, String m, Object[] args, Throwable e) {
        // Checked first, so nothing is formatted while logging is off.
        if (!enabled) { return; }

        String message = m;
        // Formatting happens only when arguments are given, so a message with a literal percent
        // sign and no arguments prints unchanged. debug(tag, "code %d", 3) prints code 3. The
        // English locale fixes number formatting regardless of device language.
        if (args != null && args.length > 0) {
            message = String.format(Locale.ENGLISH, m, args);
        }

        if (e != null) {
            message += "\n" + Log.getStackTraceString(e);
        }

        String tag = prefix + t;

        if (enabled) { Log.println(priority, tag, message); }
    }

    public interface LogSink {
        void log(int severity, String tag, String msg, Throwable t, Object... args);
    }

    static {
        // Runs once when the class loads, before setDebug can change enabled. It writes through
        // Log directly, so it ignores the switch.
        Log.i(tag, "Log enable: " + enabled);
    }

}
