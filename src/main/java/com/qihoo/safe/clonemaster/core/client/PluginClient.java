package com.qihoo.safe.clonemaster.core.client;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import com.qihoo.safe.clonemaster.core.runtime.ContextHolder;
import com.qihoo.safe.clonemaster.core.util.Logger;

import mirror.android.app.ContextImplRef;

/**
 * The clone's side of its process: whether the clone's application is bound. Loading another
 * APK's code cannot run here, so binding hands the host's own application over (a stand-in).
 */
public class PluginClient {
    private static final String TAG = PluginClient.class.getSimpleName();
    private static final PluginClient instance = new PluginClient();

    private Application boundApplication;
    private boolean bound;
    private boolean invalid;

    public static PluginClient getInstance() {
        return instance;
    }

    public synchronized boolean isBound() {
        return bound;
    }

    public synchronized Application getBoundApplication() {
        return boundApplication;
    }

    public synchronized void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    public synchronized boolean isInvalid() {
        return invalid;
    }

    public synchronized void bindApplication() {
        Context host = ContextHolder.getInstance().getHostContext();
        boundApplication = (Application) host.getApplicationContext();
        bound = true;
        Logger.debug(TAG, "bindApplication: %s (invalid %b)", boundApplication, invalid);
    }

    /** The LoadedApk of the bound application, or null. */
    public synchronized Object getLoadedApk() {
        Context base = boundApplication;
        while (base instanceof ContextWrapper) {
            base = ((ContextWrapper) base).getBaseContext();
        }
        return base == null || ContextImplRef.mPackageInfo == null ? null : ContextImplRef.mPackageInfo.get(base);
    }
}
