/*
 * Reads Android system properties by calling the hidden android.os.SystemProperties class through
 * reflection.
 */
package com.qihoo.safe.clonemaster.util;

import com.qihoo.safe.clonemaster.core.util.Logger;

import java.lang.reflect.Method;

public class SystemPropertiesHelper {
    /**
     * Returns defaultValue when the reflective call fails in any way except
     * IllegalArgumentException, which is rethrown to the caller.
     */
    public static String get(String key, String defaultValue) throws IllegalArgumentException {
        try {
            return (String) invokeSystemProperties("get", new Class[]{String.class, String.class}, new Object[]{key, defaultValue});
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private static Object invokeSystemProperties(String api, Class<?>[] parameterTypes, Object[] parameters) throws Exception {
        try {
            Class clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod(api, parameterTypes);
            // The called method is static, so invoke ignores the receiver passed to it.
            return method.invoke(clazz, parameters);
        } catch (Exception e) {
            Logger.error("SystemPropertiesHelper", "get SystemPropertiesHelper failed");
            throw e;
        }
    }
}
