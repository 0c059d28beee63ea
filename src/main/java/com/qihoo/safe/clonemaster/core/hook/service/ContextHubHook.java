/*
 * Hooks the context hub system service with a ContextHubProxy. The registered name depends on the
 * platform level, and getServiceInterface looks the binder up through getServiceName. Because of
 * that, the lookup always follows the same version choice.
 */
package com.qihoo.safe.clonemaster.core.hook.service;

import android.content.Context;
import android.os.Build;

import com.qihoo.safe.clonemaster.core.hook.Hook;
import com.qihoo.safe.clonemaster.core.hook.ServiceHookHelper;
import com.qihoo.safe.clonemaster.core.hook.proxy.ContextHubProxy;
import com.qihoo.safe.clonemaster.core.hook.service.base.ServiceHook;
import com.qihoo.safe.clonemaster.core.util.binder.ContextHubServiceBinder;

public class ContextHubHook extends ServiceHook {
    public ContextHubHook(Context context) {
        super(context);
    }

    @Override
    public String getServiceName() {
        // On API 26 (O) and above the service is registered as "contexthub". On older releases
        // this returns "contexthub_service" instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return "contexthub";
        } else {
            return "contexthub_service";
        }
    }

    @Override
    public Object getServiceInterface() throws Exception {
        return ContextHubServiceBinder.asContextHubService(ServiceHookHelper.getServiceBinder(getServiceName()));
    }

    @Override
    protected Hook createHook() {
        return new ContextHubProxy(mContext);
    }

}
