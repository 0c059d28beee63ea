/*
 * Holds the key names that the plugin framework puts in intents and bundles, plus two public,
 * non-final display tags that callers can replace. Each key is the plugin package name, a dot and
 * the constant's own name, so keys stay namespaced and differ from one another.
 */
package com.qihoo.safe.clonemaster.core.core;

import com.qihoo.safe.clonemaster.core.CoreConfig;

public class PluginExtras {

    //应用标签
    public static String appTag = "[Clone Master Pro]";
    //应用克隆标签
    public static String cloneTag = "[Clone]";

    /**
     * Computed once when the class loads, so CoreConfig's plugin package name must already be
     * settled when this class is first used. Later changes to it never reach these keys.
     */
    private static final String PREFIX = CoreConfig.getPluginPackageName() + ".";

    /**
     * With plugin package <pkg>, this key is <pkg>.EXTRA_TARGET_INTENT.
     */
    public static final String EXTRA_TARGET_INTENT = PREFIX + "EXTRA_TARGET_INTENT";

    public static final String EXTRA_TARGET_INTENT_URI = PREFIX + "EXTRA_TARGET_INTENT_URI";

    public static final String EXTRA_TARGET_INFO = PREFIX + "EXTRA_TARGET_INFO";

    public static final String EXTRA_CREATOR = PREFIX + "EXTRA_CREATOR";

    public static final String EXTRA_REQUEST_CODE = PREFIX + "EXTRA_REQUEST_CODE";

    public static final String EXTRA_USER_ID = PREFIX + "EXTRA_USER_ID";

    public static final String EXTRA_RESULT_TO = PREFIX + "EXTRA_RESULT_TO";

    public static final String EXTRA_REQUEST_CODE_SENDER = PREFIX + "EXTRA_REQUEST_CODE_SENDER";

    public static final String EXTRA_RESULT_WHO = PREFIX + "EXTRA_RESULT_WHO";

    public static final String EXTRA_OPTIONS = PREFIX + "EXTRA_OPTIONS";

    public static final String EXTRA_INNER = PREFIX + "EXTRA_INNER";

    public static final String EXTRA_COMPONENT = PREFIX + "EXTRA_COMPONENT";

    public static final String EXTRA_PROGRESS = PREFIX + "EXTRA_PROGRESS";

    public static final String EXTRA_PROCESS_RECORD = PREFIX + "EXTRA_PROCESS_RECORD";

    public static final String EXTRA_PROCESS_NAME = PREFIX + "EXTRA_PROCESS_NAME";

    public static final String EXTRA_PACKAGE_LABEL = PREFIX + "EXTRA_PACKAGE_LABEL";

    public static final String EXTRA_PACKAGE = PREFIX + "EXTRA_PACKAGE";

    public static final String EXTRA_PID = PREFIX + "EXTRA_PID";

    public static final String EXTRA_CLIENT = PREFIX + "EXTRA_CLIENT";

    public static final String EXTRA_THROWABLE = PREFIX + "EXTRA_THROWABLE";

    public static final String EXTRA_LOG = PREFIX + "EXTRA_LOG";

    public static final String EXTRA_LOG_SVR = PREFIX + "EXTRA_LOG_SVR";

    public static final String EXTRA_ACTIVE_PROCESS = PREFIX + "EXTRA_ACTIVE_PROCESS";

    /**
     * Unlike the other keys, this one has no EXTRA_ part: it is <pkg>.LAUNCHED_FROM.
     */
    public static final String LAUNCHED_FROM = PREFIX + "LAUNCHED_FROM";

    public static final String EXTRA_PROVIDERS = PREFIX + "EXTRA_PROVIDERS";

    public static final String EXTRA_KILLED = PREFIX + "EXTRA_KILLED";

    public static final String EXTRA_METHOD_NAME = PREFIX + "EXTRA_METHOD_NAME";

    public static final String EXTRA_METHOD_ARGS = PREFIX + "EXTRA_METHOD_ARGS";

    public static final String EXTRA_ID = PREFIX + "EXTRA_ID";

    public static final String EXTRA_FLAGS = PREFIX + "EXTRA_FLAGS";
}
