package com.qihoo.safe.clonemaster.core.hook;

import android.os.IBinder;
import android.os.ServiceManager;

/** Looks up system services: their original binders and the proxies that hook them. */
public class ServiceHookHelper {
    /** The service's original binder, also once it is hooked; null when there is none. */
    public static IBinder getServiceBinder(String name) {
        IBinder binder = ServiceManager.getService(name);
        synchronized (ServiceHookManager.class) {
            if (binder != null && binder == ServiceHookManager.proxyBinders.get(name)) {
                return ServiceHookManager.binders.get(name);
            }
        }
        return binder;
    }

    /** The proxy installed for the service, or null when it is not hooked. */
    public static Object getServiceProxy(String name) {
        synchronized (ServiceHookManager.class) {
            return ServiceHookManager.proxies.get(name);
        }
    }
}
