/*
 * Wraps only the nested Stub class of IStorageManager, whose static asInterface is called with no
 * receiver and yields the interface proxy, or null if the reflective call fails.
 */
package mirror.android.os.storage;

import android.os.IInterface;

import mirror.RefClass;
import mirror.RefMethod;

/** Reflective handle on android.os.storage.IStorageManager. */
public class IStorageManager {
    /** Reflective handle on android.os.storage.IStorageManager$Stub. */
    public static class Stub {
        public static final Class<?> TYPE = RefClass.load("android.os.storage.IStorageManager$Stub");
        public static final RefMethod<IInterface> asInterface = new RefMethod<>(TYPE, "asInterface", true);
    }
}
