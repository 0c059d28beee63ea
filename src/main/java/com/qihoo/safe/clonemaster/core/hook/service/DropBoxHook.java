/*
 * Hooks the "dropbox" system service with a DropBoxProxy. The static fixDropBoxManager repoints an
 * existing DropBoxManager at the proxy, so a manager obtained from a context also routes its calls
 * through the hook.
 */
package com.qihoo.safe.clonemaster.core.hook.service;

import android.content.Context;
import android.os.DropBoxManager;

import com.qihoo.safe.clonemaster.core.hook.Hook;
import com.qihoo.safe.clonemaster.core.hook.ServiceHookHelper;
import com.qihoo.safe.clonemaster.core.hook.proxy.DropBoxProxy;
import com.qihoo.safe.clonemaster.core.hook.service.base.ServiceHook;
import com.qihoo.safe.clonemaster.core.reflect.ReflectException;
import com.qihoo.safe.clonemaster.core.reflect.ReflectHelper;
import com.qihoo.safe.clonemaster.core.util.Logger;
import com.qihoo.safe.clonemaster.core.util.binder.DropBoxServiceBinder;

public class DropBoxHook extends ServiceHook {
    private static final String TAG = DropBoxHook.class.getSimpleName();

    public DropBoxHook(Context context) {
        super(context);
    }

    @Override
    public String getServiceName() {
        return "dropbox";
    }

    @Override
    public Object getServiceInterface() throws Exception {
        return DropBoxServiceBinder.asDropBoxManager(ServiceHookHelper.getServiceBinder(getServiceName()));
    }

    @Override
    protected Hook createHook() {
        return new DropBoxProxy(mContext);
    }

    /**
     * Fetches the DropBoxManager for the given context and sets its mService field to the proxy
     * registered under Context.DROPBOX_SERVICE, which is the same "dropbox" name getServiceName
     * reports.
     */
    public static void fixDropBoxManager(Context context) {
        DropBoxManager dropBoxManager = (DropBoxManager) context.getSystemService(Context.DROPBOX_SERVICE);
        try {
            ReflectHelper.on(dropBoxManager).setField("mService", ServiceHookHelper.getServiceProxy(Context.DROPBOX_SERVICE));
        } catch (ReflectException e) {
            // A reflection failure is only logged. The manager then keeps its original service
            // reference and no exception reaches the caller.
            Logger.e(TAG, "fixContextDropBoxManager exception", e);
        }
    }
}
