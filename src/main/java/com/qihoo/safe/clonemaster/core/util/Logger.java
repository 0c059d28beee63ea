/*
 * Every public level method only picks a priority and passes on to the private log. That method
 * formats the message, appends any stack trace and prints it to logcat. It then adds a timestamped
 * copy to a bounded in-memory buffer shared by all threads. getLogs takes a snapshot of that
 * buffer under the same lock, so the aliases such as d, e, warning and log all feed the same
 * buffer.
 */
package com.qihoo.safe.clonemaster.core.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * The engine's and the app's log: writes to logcat and keeps the latest lines, which crash
 * reports carry (getLogs).
 */
public class Logger {
    /**
     * Once the buffer holds 200 lines, each new line evicts the oldest, so getLogs returns at most
     * 200 entries.
     */
    private static final int MAX_LINES = 200;
    private static final ArrayDeque<String> lines = new ArrayDeque<String>();
    /**
     * SimpleDateFormat is not thread-safe, which is why log formats under a lock on this instance.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    public static void verbose(String tag, String format, Object... args) {
        log(Log.VERBOSE, tag, format, null, args);
    }

    public static void debug(String tag, String format, Object... args) {
        log(Log.DEBUG, tag, format, null, args);
    }

    public static void d(String tag, String format, Object... args) {
        log(Log.DEBUG, tag, format, null, args);
    }

    public static void log(String tag, String format, Object... args) {
        log(Log.DEBUG, tag, format, null, args);
    }

    public static void info(String tag, String format, Object... args) {
        log(Log.INFO, tag, format, null, args);
    }

    public static void warn(String tag, String format, Object... args) {
        log(Log.WARN, tag, format, null, args);
    }

    public static void warning(String tag, String format, Object... args) {
        log(Log.WARN, tag, format, null, args);
    }

    public static void error(String tag, String format, Object... args) {
        log(Log.ERROR, tag, format, null, args);
    }

    public static void error(String tag, String format, Throwable throwable, Object... args) {
        log(Log.ERROR, tag, format, throwable, args);
    }

    public static void e(String tag, String format, Object... args) {
        log(Log.ERROR, tag, format, null, args);
    }

    public static void e(String tag, String format, Throwable throwable, Object... args) {
        log(Log.ERROR, tag, format, throwable, args);
    }

    /**
     * No args are passed, so format returns the message unchanged even when it contains %
     * characters.
     */
    public static void exception(String tag, String message, Throwable throwable) {
        log(Log.ERROR, tag, message, throwable);
    }

    public static void logException(String tag, String format, Throwable throwable, Object... args) {
        log(Log.ERROR, tag, format, throwable, args);
    }

    /** The latest lines, oldest first. */
    public static String[] getLogs() {
        synchronized (lines) {
            // Copying under the lock means callers never iterate the deque while another thread is
            // appending.
            return lines.toArray(new String[0]);
        }
    }

    private static void log(int priority, String tag, String format, Throwable throwable, Object... args) {
        String message = format(format, args);
        if (throwable != null) {
            StringWriter writer = new StringWriter();
            throwable.printStackTrace(new PrintWriter(writer));
            message = message + "\n" + writer;
        }
        Log.println(priority, tag, message);
        String line;
        synchronized (TIME_FORMAT) {
            // The level letter is picked by offset from Log.VERBOSE, clamped to 0..4: DEBUG (3)
            // minus VERBOSE (2) gives 1, so 'D'; ASSERT (7) gives 5, clamped to 4, so 'E'.
            line = TIME_FORMAT.format(new Date()) + " " + "VDIWE".charAt(Math.max(0, Math.min(4, priority - Log.VERBOSE)))
                    + "/" + tag + ": " + message;
        }
        synchronized (lines) {
            if (lines.size() >= MAX_LINES) {
                lines.removeFirst();
            }
            lines.addLast(line);
        }
    }

    private static String format(String format, Object... args) {
        // A null format logs the literal text "null" rather than throwing.
        if (format == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return format;
        }
        // A mismatch between pattern and arguments makes String.format throw; the fallback then
        // appends each argument after a space, so "a %d" with "x" becomes "a %d x".
        try {
            return String.format(Locale.ENGLISH, format, args);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder(format);
            for (Object arg : args) {
                sb.append(' ').append(arg);
            }
            return sb.toString();
        }
    }
}
