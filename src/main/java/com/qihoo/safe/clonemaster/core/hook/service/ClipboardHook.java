/*
 * Connects the system service registered as "clipboard" to a ClipboardProxy hook. getServiceName
 * supplies the lookup name, getServiceInterface wraps that service's binder as a clipboard manager
 * interface, and createHook hands the ServiceHook base the proxy.
 */
package com.qihoo.safe.clonemaster.core.hook.service;

import android.content.Context;

import com.qihoo.safe.clonemaster.core.hook.Hook;
import com.qihoo.safe.clonemaster.core.hook.ServiceHookHelper;
import com.qihoo.safe.clonemaster.core.hook.proxy.ClipboardProxy;
import com.qihoo.safe.clonemaster.core.hook.service.base.ServiceHook;
import com.qihoo.safe.clonemaster.core.util.binder.ClipboardServiceBinder;

public class ClipboardHook extends ServiceHook {
    public ClipboardHook(Context context) {
        super(context);
    }

    @Override
    public String getServiceName() {
        return "clipboard";
    }

    @Override
    public Object getServiceInterface() throws Exception {
        // The binder is fetched under the name getServiceName returns, so changing that string
        // changes which binder gets wrapped.
        return ClipboardServiceBinder.asClipboardManager(ServiceHookHelper.getServiceBinder(getServiceName()));
    }

    @Override
    protected Hook createHook() {
        return new ClipboardProxy(mContext);
    }
}
