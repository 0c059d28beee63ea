package com.qihoo.safe.clonemaster.core.util;

/**
 * Broadcast actions the engine sends to the app; sender and receivers share these names.
 */
public class CrashActions {
    private static final String PREFIX = "com.qihoo.safe.clonemaster.core.action.";

    /** A clone crashed: extras PluginExtras.EXTRA_PACKAGE, EXTRA_THROWABLE, ... */
    public static final String ACTION_CRASH = PREFIX + "CRASH";

    /** A clone process died: extra PluginExtras.EXTRA_PROCESS_RECORD. */
    public static final String ACTION_PROCESS_DEAD = PREFIX + "PROCESS_DEAD";

    /** Install progress, with package: data and EXTRA_PACKAGE / EXTRA_PROGRESS (0 starts). */
    public static final String ACTION_INSTALL_PROGRESS = PREFIX + "INSTALL_PROGRESS";

    /**
     * The engine's own counterpart of a system package action (e.g. Intent.ACTION_PACKAGE_ADDED
     * for a clone), sent with package: data.
     */
    public static String getAction(String systemAction) {
        return PREFIX + systemAction;
    }
}
