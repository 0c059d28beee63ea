package com.qihoo.safe.clonemaster.core.hook.service;

import android.content.Context;

import com.qihoo.safe.clonemaster.core.hook.Hook;
import com.qihoo.safe.clonemaster.core.hook.ServiceHookHelper;
import com.qihoo.safe.clonemaster.core.hook.proxy.DevicePolicyProxy;
import com.qihoo.safe.clonemaster.core.hook.service.base.ServiceHook;
import com.qihoo.safe.clonemaster.core.util.binder.DevicePolicyServiceBinder;

/**
 * Hooks the "device_policy" system service with a DevicePolicyProxy. The binder registered under
 * that name is wrapped as a device policy manager interface, and the proxy comes from the context
 * held by the base class.
 */
public class DevicePolicyHook extends ServiceHook {
    public DevicePolicyHook(Context context) {
        super(context);
    }

    @Override
    public String getServiceName() {
        return "device_policy";
    }

    @Override
    public Object getServiceInterface() throws Exception {
        // Reuses getServiceName for the lookup, so the name and the wrapped binder always match.
        return DevicePolicyServiceBinder.asDevicePolicyManager(ServiceHookHelper.getServiceBinder(getServiceName()));
    }

    @Override
    protected Hook createHook() {
        return new DevicePolicyProxy(mContext);
    }

}
