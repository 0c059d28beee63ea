/*
 * Binds the "connectivity" system service to a ConnectivityProxy hook. The ServiceHook base is
 * given three things: the service name, the connectivity manager interface wrapped around that
 * service's binder, and the proxy built from the shared context.
 */
package com.qihoo.safe.clonemaster.core.hook.service;

import android.content.Context;

import com.qihoo.safe.clonemaster.core.hook.Hook;
import com.qihoo.safe.clonemaster.core.hook.ServiceHookHelper;
import com.qihoo.safe.clonemaster.core.hook.proxy.ConnectivityProxy;
import com.qihoo.safe.clonemaster.core.hook.service.base.ServiceHook;
import com.qihoo.safe.clonemaster.core.util.binder.ConnectivityServiceBinder;

public class ConnectivityHook extends ServiceHook {
    public ConnectivityHook(Context context) {
        super(context);
    }

    @Override
    public String getServiceName() {
        return "connectivity";
    }

    @Override
    public Object getServiceInterface() throws Exception {
        // The lookup reuses getServiceName, so the wrapped binder and the reported name cannot
        // drift apart.
        return ConnectivityServiceBinder.asConnectivityManager(ServiceHookHelper.getServiceBinder(getServiceName()));
    }

    @Override
    protected Hook createHook() {
        return new ConnectivityProxy(mContext);
    }
}
