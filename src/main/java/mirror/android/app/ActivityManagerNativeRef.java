/*
 * Names the framework ActivityManagerNative class; its static getDefault is called as
 * getDefault.call() with no receiver.
 */
package mirror.android.app;

import mirror.RefClass;
import mirror.RefMethod;

/** Reflective handle on android.app.ActivityManagerNative. */
public class ActivityManagerNativeRef {
    public static final Class<?> TYPE = RefClass.load("android.app.ActivityManagerNative");
    public static final RefMethod<Object> getDefault = new RefMethod<>(TYPE, "getDefault", true);
}
