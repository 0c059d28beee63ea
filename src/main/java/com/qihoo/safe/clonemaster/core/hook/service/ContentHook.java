/*
 * Hooks the "content" system service with a ContentProxy. getServiceInterface turns the binder
 * found under that name into a content service interface, and createHook supplies the proxy built
 * from the context kept by the base class.
 */
package com.qihoo.safe.clonemaster.core.hook.service;

import android.content.Context;

import com.qihoo.safe.clonemaster.core.hook.Hook;
import com.qihoo.safe.clonemaster.core.hook.ServiceHookHelper;
import com.qihoo.safe.clonemaster.core.hook.proxy.ContentProxy;
import com.qihoo.safe.clonemaster.core.hook.service.base.ServiceHook;
import com.qihoo.safe.clonemaster.core.util.binder.ContentServiceBinder;

public class ContentHook extends ServiceHook {
    public ContentHook(Context context) {
        super(context);
    }

    @Override
    public String getServiceName() {
        return "content";
    }

    @Override
    public Object getServiceInterface() throws Exception {
        // A binder found under a different name than getServiceName reports would be wrapped here,
        // so the two stay tied.
        return ContentServiceBinder.asContentService(ServiceHookHelper.getServiceBinder(getServiceName()));
    }

    @Override
    protected Hook createHook() {
        return new ContentProxy(mContext);
    }
}
