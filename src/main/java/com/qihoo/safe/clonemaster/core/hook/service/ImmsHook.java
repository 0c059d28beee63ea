/*
 * Hooks the "imms" system service with an ImmsProxy. The binder registered under that name is
 * wrapped through MmsServiceBinder.asMms, and the proxy is built from the base class context.
 */
package com.qihoo.safe.clonemaster.core.hook.service;

import android.content.Context;

import com.qihoo.safe.clonemaster.core.hook.Hook;
import com.qihoo.safe.clonemaster.core.hook.ServiceHookHelper;
import com.qihoo.safe.clonemaster.core.hook.proxy.ImmsProxy;
import com.qihoo.safe.clonemaster.core.hook.service.base.ServiceHook;
import com.qihoo.safe.clonemaster.core.binder.services.MmsServiceBinder;

public class ImmsHook extends ServiceHook {
    public ImmsHook(Context context) {
        super(context);
    }

    @Override
    public String getServiceName() {
        return "imms";
    }

    @Override
    public Object getServiceInterface() throws Exception {
        // Uses getServiceName for the lookup, so the name and the wrapped binder stay paired.
        return MmsServiceBinder.asMms(ServiceHookHelper.getServiceBinder(getServiceName()));
    }

    @Override
    protected Hook createHook() {
        return new ImmsProxy(mContext);
    }
}
