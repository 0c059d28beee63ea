package mirror;

import java.lang.reflect.Method;

/**
 * A handle on a framework method, found by name and argument count. For an instance method the
 * first argument of call is the receiver; a static method takes its arguments alone. Calls on a
 * missing method, or that throw, return null.
 */
public class RefMethod<T> {
    private final Class<?> type;
    private final String name;
    private final boolean isStatic;

    public RefMethod(Class<?> type, String name, boolean isStatic) {
        this.type = type;
        this.name = name;
        this.isStatic = isStatic;
    }

    @SuppressWarnings("unchecked")
    public T call(Object... args) {
        Object receiver = isStatic ? null : args[0];
        int count = isStatic ? args.length : args.length - 1;
        Object[] params = new Object[count];
        System.arraycopy(args, args.length - count, params, 0, count);
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == count) {
                    try {
                        method.setAccessible(true);
                        return (T) method.invoke(receiver, params);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        return null;
    }
}
