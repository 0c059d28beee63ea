/*
 * Hooks the "display" system service with a DisplayProxy. On top of the standard service hook, it
 * also rewrites the service reference cached inside the DisplayManagerGlobal singleton, so that
 * display calls made through that singleton reach the proxy as well.
 */
package com.qihoo.safe.clonemaster.core.hook.service;

import android.content.Context;

import com.qihoo.safe.clonemaster.core.hook.Hook;
import com.qihoo.safe.clonemaster.core.hook.ServiceHookHelper;
import com.qihoo.safe.clonemaster.core.hook.proxy.DisplayProxy;
import com.qihoo.safe.clonemaster.core.hook.service.base.ServiceHook;
import com.qihoo.safe.clonemaster.core.reflect.ReflectField;
import com.qihoo.safe.clonemaster.core.reflect.ReflectUtils;
import com.qihoo.safe.clonemaster.core.util.binder.DisplayServiceBinder;

public class DisplayHook extends ServiceHook {
    public DisplayHook(Context context) {
        super(context);
    }

    @Override
    public String getServiceName() {
        return "display";
    }


    @Override
    public Object getServiceInterface() throws Exception {
        return DisplayServiceBinder.asDisplayManager(ServiceHookHelper.getServiceBinder(getServiceName()));
    }

    @Override
    protected void installHook(ClassLoader classLoader) throws Throwable {
        // The base install runs first. Only after it returns is the proxy for this name fetched
        // and planted in the singleton.
        super.installHook(classLoader);
        //fix DisplayManagerGlobal
        Object displayManagerGlobal = ReflectUtils.invokeStaticMethod(Class.forName("android.hardware.display.DisplayManagerGlobal"), "getInstance", new Object[0]);
        // Overwrites the singleton's mDm field with the proxy registered under "display",
        // replacing the reference it cached earlier.
        ReflectField.setField(displayManagerGlobal, "mDm", ServiceHookHelper.getServiceProxy(getServiceName()));
    }

    @Override
    protected Hook createHook() {
        return new DisplayProxy(mContext);
    }
}
