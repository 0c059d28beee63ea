package com.qihoo.safe.clonemaster.core.util.binder;

import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.reflect.ReflectUtils;

import java.lang.reflect.InvocationTargetException;

public class DevicePolicyServiceBinder {

    /** Reflective android.app.admin.IDevicePolicyManager.Stub.asInterface on the binder; throws if the stub class is not present. */
    public static Object asDevicePolicyManager(IBinder ibinder) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return ReflectUtils.invokeStaticMethod(Class.forName("android.app.admin.IDevicePolicyManager$Stub"), "asInterface", new Object[]{ibinder});
    }
}
