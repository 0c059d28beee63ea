/*
 * Gives reflective access to the hidden MMS service interface. One method loads and caches the
 * interface class; the other turns a binder into its proxy through the stub's static asInterface.
 */
package com.qihoo.safe.clonemaster.core.binder.services;

import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.reflect.ReflectUtils;

import java.lang.reflect.InvocationTargetException;

public class MmsServiceBinder {
    /**
     * Filled on the first getMmsClass call and reused after that. asMms does not use this cache
     * and looks up the stub class on each call.
     */
    private static Class mmsClass;

    public static Class getMmsClass() throws ClassNotFoundException {
        if (mmsClass != null) {
            return mmsClass;
        }
        mmsClass = Class.forName("com.android.internal.telephony.IMms");
        return mmsClass;
    }

    public static Object asMms(IBinder ibinder) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Class clsStub = Class.forName("com.android.internal.telephony.IMms$Stub");
        return ReflectUtils.invokeStaticMethod(clsStub, "asInterface", new Object[]{ibinder});
    }
}
