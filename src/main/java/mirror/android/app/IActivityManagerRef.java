/*
 * Names the IActivityManager interface and three instance-method handles, each matched by name and
 * parameter count only. Every call needs the activity manager object, such as the one from
 * ActivityManagerNativeRef.getDefault, as its first argument.
 */
package mirror.android.app;

import android.app.ActivityManager;

import java.util.List;

import mirror.RefClass;
import mirror.RefMethod;

/** Reflective handle on android.app.IActivityManager. */
public class IActivityManagerRef {
    public static final Class<?> TYPE = RefClass.load("android.app.IActivityManager");
    public static final RefMethod<List<ActivityManager.RunningAppProcessInfo>> getRunningAppProcesses =
            new RefMethod<>(TYPE, "getRunningAppProcesses", false);
    public static final RefMethod<Integer> getTaskForActivity = new RefMethod<>(TYPE, "getTaskForActivity", false);
    public static final RefMethod<Void> setRequestedOrientation = new RefMethod<>(TYPE, "setRequestedOrientation", false);
}
