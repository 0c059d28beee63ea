/*
 * Hooks the "recovery" system service with a RecoveryProxy. getServiceInterface tolerates an
 * absent service by returning null. Installation goes through a dedicated ServiceHookInstaller
 * rather than the inherited install path.
 */
package com.qihoo.safe.clonemaster.core.hook.service;

import android.content.Context;
import android.os.IBinder;
import android.os.IRecoverySystem;

import com.qihoo.safe.clonemaster.core.hook.Hook;
import com.qihoo.safe.clonemaster.core.hook.ServiceHookHelper;
import com.qihoo.safe.clonemaster.core.hook.proxy.RecoveryProxy;
import com.qihoo.safe.clonemaster.core.hook.service.base.ServiceHook;
import com.qihoo.safe.clonemaster.core.hook.service.base.ServiceHookInstaller;

import java.lang.reflect.InvocationTargetException;

public class RecoveryHook extends ServiceHook {
    public RecoveryHook(Context context) {
        super(context);
    }

    @Override
    public String getServiceName() {
        return "recovery";
    }

    @Override
    public Object getServiceInterface() throws Exception {
        // The binder is looked up under "recovery". It may be null when no service is registered
        // under that name.
        IBinder service = ServiceHookHelper.getServiceBinder(getServiceName());
        if (service != null) {
            return asRecoveryInterface(service);
        }
        // With no binder, asInterface is skipped and null is returned.
        return null;
    }

    @Override
    protected Hook createHook() {
        return new RecoveryProxy(mContext);
    }

    /**
     * Converts the binder through IRecoverySystem.Stub.asInterface. The checked reflection
     * exceptions it declares are passed on to callers such as getServiceInterface.
     */
    public static Object asRecoveryInterface(IBinder binder) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return IRecoverySystem.Stub.asInterface(binder);
    }

    @Override
    protected void installHook(ClassLoader classLoader) throws Throwable {
        // Unlike DisplayHook and InputMethodHook, this override does not call super.installHook.
        // Installation runs only through a ServiceHookInstaller built from the context and this
        // service name.
        new ServiceHookInstaller(mContext, getServiceName()).install(classLoader);
    }
}
