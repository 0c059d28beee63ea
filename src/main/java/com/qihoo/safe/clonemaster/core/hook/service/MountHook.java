/*
 * Hooks the "mount" system service with a MountProxy. The binder is wrapped differently depending
 * on the platform level: the storage manager stub on newer releases, and a mount service binder
 * helper on older ones.
 */
package com.qihoo.safe.clonemaster.core.hook.service;

import android.content.Context;
import android.os.Build;
import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.hook.Hook;
import com.qihoo.safe.clonemaster.core.hook.ServiceHookHelper;
import com.qihoo.safe.clonemaster.core.hook.proxy.MountProxy;
import com.qihoo.safe.clonemaster.core.hook.service.base.ServiceHook;
import com.qihoo.safe.clonemaster.core.util.binder.MountServiceBinder;

import mirror.android.os.storage.IStorageManager;

public class MountHook extends ServiceHook {
    public MountHook(Context context) {
        super(context);
    }

    @Override
    public String getServiceName() {
        return "mount";
    }

    @Override
    public Object getServiceInterface() throws Exception {
        // The binder is fetched once, before the version branch, so both paths wrap the same
        // object.
        final IBinder service = ServiceHookHelper.getServiceBinder(getServiceName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 (O) and above, the interface comes from IStorageManager.Stub.asInterface
            // called on the binder.
            return IStorageManager.Stub.asInterface.call(service);
        } else {
            // Below O, the older mount service wrapper is used instead.
            return MountServiceBinder.asMountService(service);
        }
    }

    @Override
    protected Hook createHook() {
        return new MountProxy(mContext);
    }

}
