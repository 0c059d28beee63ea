/*
 * Installs itself as the default uncaught exception handler, remembers the handler it displaced,
 * and turns a fatal exception into a crash broadcast before passing the exception on. In a plugin
 * process the broadcast is sent at once, at most once per process, and the exception then goes to
 * the plugin's handler if one was seen, else to the displaced default. In other processes the
 * broadcast is scheduled through AlarmManager, so the system can deliver it after this process has
 * died. Before it goes into a Bundle, the exception is rebuilt by copyThrowable.
 */
package com.qihoo.safe.clonemaster.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.qihoo.safe.clonemaster.core.am.ActivityManagerHelper;
import com.qihoo.safe.clonemaster.core.core.PluginExtras;
import com.qihoo.safe.clonemaster.core.core.ProcessManager;
import com.qihoo.safe.clonemaster.core.hook.HookState;
import com.qihoo.safe.clonemaster.core.plugin.PluginProcess;
import com.qihoo.safe.clonemaster.core.runtime.ContextHolder;
import com.qihoo.safe.clonemaster.core.util.CrashActions;
import com.qihoo.safe.clonemaster.core.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Crash handler
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = CrashHandler.class.getSimpleName();

    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private static final SimpleDateFormat FILE_NAME_FORMAT =
            new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

    private static CrashHandler instance;

    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * A handler that replaced this one after defaultHandler was recorded; called first on a
     * plugin-process crash.
     */
    private Thread.UncaughtExceptionHandler pluginHandler;

    /**
     * The handler found the first time this one was installed.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Set by the first handleCrash, so each process sends at most one crash broadcast from there.
     */
    private boolean crashed;

    /**
     * Set on the first fatal exception, so that a second one thrown while handling is only logged.
     */
    private boolean handlingFatal;

    /**
     * Re-installs this handler as the default uncaught exception handler if it has been replaced.
     */
    public void ensureHandler() {
        ensureHandlerRunnable.run();
    }

    private Runnable ensureHandlerRunnable = new Runnable() {
        @Override
        public void run() {
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            // Example: on the first call the system handler S is installed, so S becomes
            // defaultHandler; if code later installs P, the next call finds P, which is neither
            // this nor S, so P becomes pluginHandler; both times this handler is put back.
            if (handler != CrashHandler.this) {
                if (defaultHandler == null) {
                    Logger.debug(TAG, "replace default exception handler");
                    defaultHandler = handler;
                } else if (handler != defaultHandler) {
                    if (pluginHandler == null) {
                        Logger.debug(TAG, "replace plugin exception handler");
                    } else {
                        Logger.debug(TAG, "replace plugin exception handler (again)");
                    }
                    pluginHandler = handler;
                }
                Thread.setDefaultUncaughtExceptionHandler(CrashHandler.this);
            }
        }
    };

    private CrashHandler() {}

    @Override
    public synchronized void uncaughtException(Thread t, Throwable e) {
        if (handlingFatal) {
            Logger.error(TAG, "uncaughtException (fatal) (again)", e);
        } else {
            handlingFatal = true;
            Logger.error(TAG, "uncaughtException (fatal)", e);
            if (ProcessManager.isPluginProcess()) {
                final PluginProcess pluginProcess = PluginProcess.getInstance();
                String packageName = pluginProcess.getPackageName();
                // Sends the broadcast before delegating, because the delegated handler may end the
                // process.
                handleCrash(packageName, e);
                if (pluginHandler != null) {
                    pluginHandler.uncaughtException(t, e);
                } else if (defaultHandler != null) {
                    defaultHandler.uncaughtException(t, e);
                }
            } else {
                // not a plugin process: schedule the crash broadcast, then pass on to the default handler
                final Context context = ContextHolder.getInstance().getContext();
                // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code
                // and intent, so the newest crash data is what gets delivered.
                PendingIntent intent = PendingIntent.getBroadcast(context, 500,
                        buildCrashIntent(context.getPackageName(), e),
                        PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // From KitKat the system may defer set, so setExact keeps the broadcast near 5000
                // ms after the crash.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mgr.setExact(AlarmManager.RTC, System.currentTimeMillis() + 5000, intent);
                } else {
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 5000, intent);
                }
                defaultHandler.uncaughtException(t, e);
            }
        }
    }

    public synchronized void handleCrash(String packageName, Throwable throwable) {
        if (crashed) {
            Logger.debug(TAG, "handleCrash but already crashed: %s, %s", packageName, throwable);
        } else {
            Logger.debug(TAG, "handleCrash: %s, %s", packageName, throwable);
            crashed = true;
            // Sent directly here, whereas the non-plugin path goes through AlarmManager.
            ContextHolder.getInstance().getContext().sendBroadcast(buildCrashIntent(packageName, throwable));
            PluginProcess.getInstance().onCrashReported();
        }
    }

    private Intent buildCrashIntent(String packageName, Throwable throwable) {
        Intent intent = new Intent(CrashActions.ACTION_CRASH);
        // Limits delivery to the package that getPluginPackageName returns, where BootReceiver
        // reads these extras.
        intent.setPackage(CoreConfig.getPluginPackageName());
        intent.putExtra(PluginExtras.EXTRA_PACKAGE, packageName);
        intent.putExtra(PluginExtras.EXTRA_PROCESS_NAME, ProcessManager.getCurrentProcessName());
        intent.putExtra(PluginExtras.EXTRA_ACTIVE_PROCESS, ActivityManagerHelper.INSTANCE.isActive());
        intent.putExtra(PluginExtras.EXTRA_LOG, Logger.getLogs());
        // The svr process leaves these out; BootReceiver then fetches those logs itself.
        if (!ProcessManager.isSvrProcess()) {
            intent.putExtra(PluginExtras.EXTRA_LOG_SVR,
                    ActivityManagerHelper.INSTANCE.getLogs(0));
        }
        intent.putExtra(PluginExtras.EXTRA_METHOD_NAME, HookState.methodName);
        intent.putExtra(PluginExtras.EXTRA_METHOD_ARGS, HookState.methodArgs);
        Bundle bundle = new Bundle();
        // Wrapped in its own Bundle so the receiver can set a class loader on it before reading
        // the throwable.
        bundle.putSerializable(PluginExtras.EXTRA_THROWABLE, copyThrowable(throwable));
        intent.putExtra(PluginExtras.EXTRA_THROWABLE, bundle);
        return intent;
    }

    // Copies the throwable, its causes and suppressed exceptions into plain Throwables
    private Throwable copyThrowable(Throwable throwable) {
        Throwable cause = throwable.getCause();
        if (cause != null) {
            // Causes are copied first, so the chain is rebuilt from the innermost out; example: A
            // caused by B gives a copy of B, then a copy of A whose cause is that copy.
            cause = copyThrowable(cause);
        }
        // Only the message and stack trace are kept; the original exception class is not.
        Throwable target = new Throwable(throwable.getMessage(), cause);
        target.setStackTrace(throwable.getStackTrace());
        // getSuppressed and addSuppressed exist from API 19, so on older releases suppressed
        // exceptions are dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Throwable[] suppressed = throwable.getSuppressed();
            if (suppressed != null) {
                for (Throwable t : suppressed) {
                    target.addSuppressed(copyThrowable(t));
                }
            }
        }
        return target;
    }
}
