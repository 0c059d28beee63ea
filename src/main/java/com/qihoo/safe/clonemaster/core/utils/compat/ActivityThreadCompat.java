/*
 * Loads the android.app.ActivityThread class by name through reflection; a missing class surfaces
 * as ClassNotFoundException.
 */
package com.qihoo.safe.clonemaster.core.utils.compat;

/** android.app.ActivityThread, which the SDK hides. */
public class ActivityThreadCompat {
    public static Class<?> getActivityThreadClass() throws ClassNotFoundException {
        return Class.forName("android.app.ActivityThread");
    }
}
