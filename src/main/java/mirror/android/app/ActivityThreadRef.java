/*
 * Holds reflective handles on ActivityThread and its per-activity record class. The static
 * currentActivityThread takes no receiver, while getProcessName needs the thread object as its
 * first call argument. The record's intent, token, packageInfo and activityInfo are reached
 * through field handles.
 */
package mirror.android.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.IBinder;

import mirror.RefClass;
import mirror.RefField;
import mirror.RefMethod;

/** Reflective handle on android.app.ActivityThread. */
public class ActivityThreadRef {
    public static final Class<?> TYPE = RefClass.load("android.app.ActivityThread");
    public static final RefMethod<Object> currentActivityThread = new RefMethod<>(TYPE, "currentActivityThread", true);
    /**
     * This is an instance method, so the thread from currentActivityThread.call() goes first; a
     * null receiver makes invoke throw, and call then returns null.
     */
    public static final RefMethod<String> getProcessName = new RefMethod<>(TYPE, "getProcessName", false);

    /** Reflective handle on android.app.ActivityThread$ActivityClientRecord. */
    public static class ActivityClientRecordRef {
        public static final Class<?> TYPE = RefClass.load("android.app.ActivityThread$ActivityClientRecord");
        public static final RefField<Intent> intent = new RefField<>(TYPE, "intent");
        public static final RefField<IBinder> token = new RefField<>(TYPE, "token");
        public static final RefField<Object> packageInfo = new RefField<>(TYPE, "packageInfo");
        public static final RefField<ActivityInfo> activityInfo = new RefField<>(TYPE, "activityInfo");
    }
}
