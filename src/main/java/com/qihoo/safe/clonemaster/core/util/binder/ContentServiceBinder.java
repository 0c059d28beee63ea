package com.qihoo.safe.clonemaster.core.util.binder;

import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.reflect.ReflectUtils;

import java.lang.reflect.InvocationTargetException;

public class ContentServiceBinder {

    /** Reflective android.content.IContentService.Stub.asInterface on the binder; throws if the stub class is not present. */
    public static Object asContentService(IBinder ibinder) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return ReflectUtils.invokeStaticMethod(Class.forName("android.content.IContentService$Stub"), "asInterface", new Object[]{ibinder});
    }
}
