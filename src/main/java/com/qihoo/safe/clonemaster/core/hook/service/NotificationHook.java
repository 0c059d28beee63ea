/*
 * Hooks the notification system service with a NotificationProxy. The name comes from the platform
 * constant, and getServiceInterface wraps the binder registered under it as a notification manager
 * interface.
 */
package com.qihoo.safe.clonemaster.core.hook.service;

import android.content.Context;

import com.qihoo.safe.clonemaster.core.hook.Hook;
import com.qihoo.safe.clonemaster.core.hook.ServiceHookHelper;
import com.qihoo.safe.clonemaster.core.hook.proxy.NotificationProxy;
import com.qihoo.safe.clonemaster.core.hook.service.base.ServiceHook;
import com.qihoo.safe.clonemaster.core.util.binder.NotificationServiceBinder;

public class NotificationHook extends ServiceHook {

    public NotificationHook(Context context) {
        super(context);
    }

    @Override
    protected Hook createHook() {
        return new NotificationProxy(mContext);
    }

    @Override
    public String getServiceName() {
        // Context.NOTIFICATION_SERVICE is used rather than a literal, so the name tracks the
        // platform's own constant.
        return Context.NOTIFICATION_SERVICE;
    }

    @Override
    public Object getServiceInterface() throws Exception {
        // The binder is looked up through getServiceName, so it always follows the constant above.
        return NotificationServiceBinder.asNotificationManager(ServiceHookHelper.getServiceBinder(getServiceName()));
    }

}
