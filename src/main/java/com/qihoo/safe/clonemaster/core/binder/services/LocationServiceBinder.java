/*
 * Turns a raw location service binder into its typed interface object by calling the hidden stub's
 * static asInterface through reflection. Lookup and invocation failures reach the caller as
 * checked exceptions.
 */
package com.qihoo.safe.clonemaster.core.binder.services;

import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.reflect.ReflectUtils;

import java.lang.reflect.InvocationTargetException;

public class LocationServiceBinder {

    public static Object asLocationManager(IBinder ibinder) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return ReflectUtils.invokeStaticMethod(Class.forName("android.location.ILocationManager$Stub"), "asInterface", new Object[]{ibinder});
    }
}
