package com.qihoo.safe.clonemaster.core.am;

import android.content.ComponentName;
import android.os.RemoteException;

/**
 * Told of the clones' activity life cycle; the int is the clone's user id.
 */
public interface ActivityWatcher {

    void onActivityCreated(ComponentName componentName, int userId) throws RemoteException;

    void onActivityResumed(ComponentName componentName, int userId) throws RemoteException;

    void onActivityPaused(ComponentName componentName, int userId) throws RemoteException;

    void onActivityDestroyed(ComponentName componentName, int userId) throws RemoteException;

    /** Base for the app's watchers. */
    abstract class ActivityListener implements ActivityWatcher {
    }
}
