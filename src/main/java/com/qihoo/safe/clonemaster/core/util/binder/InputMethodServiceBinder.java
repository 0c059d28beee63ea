package com.qihoo.safe.clonemaster.core.util.binder;

import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.reflect.ReflectUtils;

import java.lang.reflect.InvocationTargetException;

public class InputMethodServiceBinder {

    /** Reflective com.android.internal.view.IInputMethodManager.Stub.asInterface on the binder; throws if the stub class is not present. */
    public static Object asInputMethodManager(IBinder ibinder) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return ReflectUtils.invokeStaticMethod(Class.forName("com.android.internal.view.IInputMethodManager$Stub"), "asInterface", new Object[]{ibinder});
    }
}
