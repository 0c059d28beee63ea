/*
 * Hooks the "power" system service with a PowerProxy. The binder registered under that name is
 * wrapped as a power manager interface, and createHook builds the proxy from the context held by
 * the base class.
 */
package com.qihoo.safe.clonemaster.core.hook.service;

import android.content.Context;

import com.qihoo.safe.clonemaster.core.hook.Hook;
import com.qihoo.safe.clonemaster.core.hook.ServiceHookHelper;
import com.qihoo.safe.clonemaster.core.hook.proxy.PowerProxy;
import com.qihoo.safe.clonemaster.core.hook.service.base.ServiceHook;
import com.qihoo.safe.clonemaster.core.util.binder.PowerServiceBinder;

public class PowerHook extends ServiceHook {
    public PowerHook(Context context) {
        super(context);
    }

    @Override
    public String getServiceName() {
        return "power";
    }

    @Override
    public Object getServiceInterface() throws Exception {
        // The lookup name comes from getServiceName, so the name and the binder stay paired.
        return PowerServiceBinder.asPowerManager(ServiceHookHelper.getServiceBinder(getServiceName()));
    }

    @Override
    protected Hook createHook() {
        return new PowerProxy(mContext);
    }
}
