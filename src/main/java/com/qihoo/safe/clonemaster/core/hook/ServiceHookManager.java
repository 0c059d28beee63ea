/*
 * Keeps the hooked services of this process in four maps keyed by service name, which register
 * fills in step. Every access locks on this class, and ServiceHookHelper takes the same lock.
 * installHooks runs the service installer on every call but installs the main thread's callback
 * hook only the first time.
 */
package com.qihoo.safe.clonemaster.core.hook;

import android.content.Context;
import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.hook.proxy.PluginCallbackHook;
import com.qihoo.safe.clonemaster.core.hook.service.base.ServiceHookInstaller;
import com.qihoo.safe.clonemaster.core.util.Logger;

import java.util.HashMap;
import java.util.Map;

/** The hooked services of this process: their original binders, interfaces and proxies. */
public class ServiceHookManager {
    private static final String TAG = ServiceHookManager.class.getSimpleName();

    /**
     * These maps are package-private so that ServiceHookHelper can read them under the same class
     * lock.
     */
    static final Map<String, IBinder> binders = new HashMap<String, IBinder>();
    static final Map<String, Object> services = new HashMap<String, Object>();
    static final Map<String, Object> proxies = new HashMap<String, Object>();
    static final Map<String, IBinder> proxyBinders = new HashMap<String, IBinder>();

    private static HookState callbackHook;

    /** The original service interface of a hooked service, or null. */
    public static synchronized Object getService(String name) {
        return services.get(name);
    }

    public static synchronized void register(String name, IBinder binder, Object service, Object proxy,
                                             IBinder proxyBinder) {
        binders.put(name, binder);
        proxyBinders.put(name, proxyBinder);
        services.put(name, service);
        proxies.put(name, proxy);
    }

    /** Sets up a clone's process: the service hooks and the main thread's callback, once. */
    public static synchronized void installHooks(Context context, ClassLoader classLoader) {
        // This runs on every call, unlike the callback hook below.
        new ServiceHookInstaller(context, null).install(classLoader);
        // callbackHook is set before installHook runs, so a failed install is logged once and is
        // not retried on later calls.
        if (callbackHook == null) {
            callbackHook = new PluginCallbackHook(context);
            try {
                callbackHook.installHook(classLoader);
            } catch (Throwable e) {
                Logger.error(TAG, "install PluginCallbackHook failed", e);
            }
        }
    }
}
