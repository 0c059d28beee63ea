package com.qihoo.safe.clonemaster.core.util.binder;

import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.reflect.ReflectUtils;

import java.lang.reflect.InvocationTargetException;

public class DisplayServiceBinder {

    /** Reflective android.hardware.display.IDisplayManager.Stub.asInterface on the binder; throws if the stub class is not present. */
    public static Object asDisplayManager(IBinder ibinder) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return ReflectUtils.invokeStaticMethod(Class.forName("android.hardware.display.IDisplayManager$Stub"), "asInterface", new Object[]{ibinder});
    }
}
