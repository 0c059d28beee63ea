package com.qihoo.safe.clonemaster.core.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Calls of hidden static methods. */
public class ReflectUtils {
    /** Calls the static method of clazz named name that takes args. */
    public static Object invokeStaticMethod(Class<?> clazz, String name, Object[] args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + name);
    }
}
