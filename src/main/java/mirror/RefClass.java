package mirror;

/** Loads a framework class by name for the reflective handles; null when it does not exist. */
public final class RefClass {
    private RefClass() {
    }

    public static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (Throwable e) {
            return null;
        }
    }
}
