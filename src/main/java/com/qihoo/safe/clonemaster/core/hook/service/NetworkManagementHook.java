/*
 * Hooks the "network_management" system service with a NetworkManagementProxy. The binder
 * registered under that name is wrapped as a network management service interface, and the proxy
 * is built from the base class context.
 */
package com.qihoo.safe.clonemaster.core.hook.service;

import android.content.Context;

import com.qihoo.safe.clonemaster.core.hook.Hook;
import com.qihoo.safe.clonemaster.core.hook.ServiceHookHelper;
import com.qihoo.safe.clonemaster.core.hook.proxy.NetworkManagementProxy;
import com.qihoo.safe.clonemaster.core.hook.service.base.ServiceHook;
import com.qihoo.safe.clonemaster.core.util.binder.NetworkManagementServiceBinder;

public class NetworkManagementHook extends ServiceHook {
    public NetworkManagementHook(Context context) {
        super(context);
    }

    @Override
    public String getServiceName() {
        return "network_management";
    }

    @Override
    public Object getServiceInterface() throws Exception {
        // Uses getServiceName for the lookup, so the wrapped binder always matches the reported
        // name.
        return NetworkManagementServiceBinder.asNetworkManagementService(ServiceHookHelper.getServiceBinder(getServiceName()));
    }

    @Override
    protected Hook createHook() {
        return new NetworkManagementProxy(mContext);
    }

}
