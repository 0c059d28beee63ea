package com.qihoo.safe.clonemaster.core.reflect;

import java.lang.reflect.Field;

/** Reads and writes fields that are not visible, looked up through the class hierarchy. */
public class FieldHelper {
    public static Field getField(Class<?> clazz, String name) throws NoSuchFieldException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignore) {
            }
        }
        throw new NoSuchFieldException(clazz.getName() + "." + name);
    }

    public static Object readField(Field field, Object target) throws IllegalAccessException {
        return field.get(target);
    }

    public static void writeField(Field field, Object target, Object value) throws IllegalAccessException {
        field.set(target, value);
    }

    /** Reads the named field of target; a missing field is an IllegalAccessException. */
    public static Object readField(Object target, String name) throws IllegalAccessException {
        try {
            return getField(target.getClass(), name).get(target);
        } catch (NoSuchFieldException e) {
            throw new IllegalAccessException(e.getMessage());
        }
    }
}
