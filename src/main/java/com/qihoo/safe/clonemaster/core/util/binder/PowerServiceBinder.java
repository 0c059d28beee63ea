package com.qihoo.safe.clonemaster.core.util.binder;

import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.reflect.ReflectUtils;

import java.lang.reflect.InvocationTargetException;

public class PowerServiceBinder {

    /** Reflective android.os.IPowerManager.Stub.asInterface on the binder; throws if the stub class is not present. */
    public static Object asPowerManager(IBinder ibinder) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return ReflectUtils.invokeStaticMethod(Class.forName("android.os.IPowerManager$Stub"), "asInterface", new Object[]{ibinder});
    }
}
