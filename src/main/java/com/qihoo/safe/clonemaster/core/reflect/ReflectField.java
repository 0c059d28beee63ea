/*
 * The owner decides both the class to search and the receiver: a Class means one of that class's
 * static fields, read with a null receiver; any other object means a field found from its runtime
 * class upward.
 */
package com.qihoo.safe.clonemaster.core.reflect;

/** Field access where the owner is a Class (static fields) or an instance. */
public class ReflectField {
    public static Object getField(Object owner, String name) throws NoSuchFieldException, IllegalAccessException {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        // With a Class owner, fields of java.lang.Class itself are never reached, only the named
        // class's static ones.
        return FieldHelper.getField(c, name).get(owner instanceof Class ? null : owner);
    }

    public static void setField(Object owner, String name, Object value) throws NoSuchFieldException, IllegalAccessException {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        FieldHelper.getField(c, name).set(owner instanceof Class ? null : owner, value);
    }
}
