/*
 * Hooks the "graphicsstats" system service with a GraphicsStatsProxy. getServiceInterface fetches
 * that binder and wraps it as a graphics stats service interface, and createHook builds the proxy
 * from the context kept by the base class.
 */
package com.qihoo.safe.clonemaster.core.hook.service;

import android.content.Context;
import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.hook.Hook;
import com.qihoo.safe.clonemaster.core.hook.ServiceHookHelper;
import com.qihoo.safe.clonemaster.core.hook.proxy.GraphicsStatsProxy;
import com.qihoo.safe.clonemaster.core.hook.service.base.ServiceHook;
import com.qihoo.safe.clonemaster.core.util.binder.GraphicsStatsServiceBinder;

public class GraphicsStatsHook extends ServiceHook {
    public GraphicsStatsHook(Context context) {
        super(context);
    }

    @Override
    public String getServiceName() {
        return "graphicsstats";
    }

    @Override
    public Object getServiceInterface() throws Exception {
        // The binder is read under the name from getServiceName, and only then converted to the
        // interface.
        IBinder service = ServiceHookHelper.getServiceBinder(getServiceName());
        return GraphicsStatsServiceBinder.asGraphicsStatsService(service);
    }

    @Override
    protected Hook createHook() {
        return new GraphicsStatsProxy(mContext);
    }
}
