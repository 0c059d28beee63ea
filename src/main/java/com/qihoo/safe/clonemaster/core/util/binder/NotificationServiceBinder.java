package com.qihoo.safe.clonemaster.core.util.binder;

import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.reflect.ReflectUtils;

import java.lang.reflect.InvocationTargetException;

public class NotificationServiceBinder {

    /** Reflective android.app.INotificationManager.Stub.asInterface on the binder; throws if the stub class is not present. */
    public static Object asNotificationManager(IBinder ibinder) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return ReflectUtils.invokeStaticMethod(Class.forName("android.app.INotificationManager$Stub"), "asInterface", new Object[]{ibinder});
    }
}
