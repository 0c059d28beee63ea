/*
 * Hooks the "media_router" system service with a MediaRouterProxy. getServiceInterface fetches
 * that binder and wraps it as a media router service interface, and createHook builds the proxy
 * from the context kept by the base class.
 */
package com.qihoo.safe.clonemaster.core.hook.service;

import android.content.Context;
import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.hook.Hook;
import com.qihoo.safe.clonemaster.core.hook.ServiceHookHelper;
import com.qihoo.safe.clonemaster.core.hook.proxy.MediaRouterProxy;
import com.qihoo.safe.clonemaster.core.hook.service.base.ServiceHook;
import com.qihoo.safe.clonemaster.core.binder.services.MediaRouterServiceBinder;

public class MediaRouterHook extends ServiceHook {
    public MediaRouterHook(Context context) {
        super(context);
    }

    @Override
    public String getServiceName() {
        return "media_router";
    }

    @Override
    public Object getServiceInterface() throws Exception {
        // The binder is resolved under the name returned by getServiceName before being converted.
        IBinder service = ServiceHookHelper.getServiceBinder(getServiceName());
        return MediaRouterServiceBinder.asMediaRouterService(service);
    }

    @Override
    protected Hook createHook() {
        return new MediaRouterProxy(mContext);
    }
}
