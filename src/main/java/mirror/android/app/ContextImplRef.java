/*
 * Names the framework ContextImpl class and gives a field handle on its mPackageInfo, typed as a
 * plain Object.
 */
package mirror.android.app;

import mirror.RefClass;
import mirror.RefField;

/** Reflective handle on android.app.ContextImpl. */
public class ContextImplRef {
    public static final Class<?> TYPE = RefClass.load("android.app.ContextImpl");
    public static final RefField<Object> mPackageInfo = new RefField<>(TYPE, "mPackageInfo");
}
