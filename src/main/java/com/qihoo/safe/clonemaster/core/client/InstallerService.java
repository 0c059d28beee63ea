package com.qihoo.safe.clonemaster.core.client;

import android.os.RemoteException;

/**
 * Callbacks of a clone's installation.
 */
public interface InstallerService {

    void onProgress(String packageName, int progress) throws RemoteException;

    void onFinished(String packageName) throws RemoteException;

    void onFailed(String packageName, int error) throws RemoteException;

    /** Base for the app's callbacks. */
    abstract class Stub implements InstallerService {
    }

    /** The callbacks handed to ContextHolder.installPackage. */
    interface InstallListener extends InstallerService {
    }
}
