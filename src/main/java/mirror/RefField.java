/*
 * Looks up a declared field by name, starting at the given class and walking up its superclasses;
 * the first match wins and is made accessible. Every reflection failure is swallowed. A missing
 * field makes get return null and set do nothing, and a failing access, such as a receiver of the
 * wrong type, does the same.
 */
package mirror;

import java.lang.reflect.Field;

/** A handle on a framework field; get answers null and set does nothing when it is missing. */
public class RefField<T> {
    private Field field;

    public RefField(Class<?> type, String name) {
        // Stops once the field is found or the hierarchy runs out; a null type searches nothing.
        for (Class<?> c = type; c != null && field == null; c = c.getSuperclass()) {
            try {
                field = c.getDeclaredField(name);
                field.setAccessible(true);
            } catch (Throwable ignored) {
            }
        }
    }

    @SuppressWarnings("unchecked")
    public T get(Object receiver) {
        try {
            return field == null ? null : (T) field.get(receiver);
        } catch (Throwable e) {
            return null;
        }
    }

    public void set(Object receiver, T value) {
        try {
            if (field != null) {
                field.set(receiver, value);
            }
        } catch (Throwable ignored) {
        }
    }
}
