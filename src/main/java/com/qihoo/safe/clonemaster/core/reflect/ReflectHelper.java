/*
 * Wraps one target and passes each get or set to ReflectField; every checked failure becomes an
 * unchecked ReflectException. setField returns this, so writes can be chained.
 */
package com.qihoo.safe.clonemaster.core.reflect;

/** Fluent field access on one object. */
public class ReflectHelper {
    private final Object target;

    private ReflectHelper(Object target) {
        this.target = target;
    }

    /**
     * A Class target gives access to that class's static fields, as ReflectField treats it.
     */
    public static ReflectHelper on(Object target) {
        return new ReflectHelper(target);
    }

    public Object get(String name) {
        try {
            return ReflectField.getField(target, name);
        } catch (Exception e) {
            throw new ReflectException(e);
        }
    }

    public ReflectHelper setField(String name, Object value) {
        try {
            ReflectField.setField(target, name, value);
        } catch (Exception e) {
            throw new ReflectException(e);
        }
        return this;
    }
}
