/*
 * Names the framework LoadedApk class and gives a String-typed field handle on its mPackageName.
 */
package mirror.android.app;

import mirror.RefClass;
import mirror.RefField;

/** Reflective handle on android.app.LoadedApk. */
public class LoadedApkRef {
    public static final Class<?> TYPE = RefClass.load("android.app.LoadedApk");
    public static final RefField<String> mPackageName = new RefField<>(TYPE, "mPackageName");
}
