/*
 * Wraps a media router service binder in its interface proxy through a reflective call to the
 * hidden stub's static asInterface.
 */
package com.qihoo.safe.clonemaster.core.binder.services;

import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.reflect.ReflectUtils;

import java.lang.reflect.InvocationTargetException;

public class MediaRouterServiceBinder {

    public static Object asMediaRouterService(IBinder ibinder) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The stub is loaded by name on every call, and Class.forName throws
        // ClassNotFoundException where the running platform has no such class.
        Class clsStub = Class.forName("android.media.IMediaRouterService$Stub");
        return ReflectUtils.invokeStaticMethod(clsStub, "asInterface", new Object[]{ibinder});
    }
}
