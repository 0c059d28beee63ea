package com.qihoo.safe.clonemaster.core.intercept;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;

import com.qihoo.safe.clonemaster.core.client.PluginClient;
import com.qihoo.safe.clonemaster.core.gms.GmsChecker;
import com.qihoo.safe.clonemaster.core.reflect.FieldHelper;
import com.qihoo.safe.clonemaster.core.util.Logger;

/**
 * Main-thread messages for GMS components that this process has no bound clone for: they are
 * consumed instead of reaching a service or application that does not exist.
 */
public class MessageInterceptor {
    private static final String TAG = MessageInterceptor.class.getSimpleName();
    private static final MessageInterceptor instance = new MessageInterceptor();

    public static MessageInterceptor getInstance() {
        return instance;
    }

    /** True when the SERVICE_ARGS message was for a GMS service of an unbound process. */
    public boolean handleServiceArgs(Object serviceArgs) {
        try {
            Intent args = (Intent) FieldHelper.readField(serviceArgs, "args");
            ComponentName component = args == null ? null : args.getComponent();
            if (GmsChecker.isGmsComponent(component) && !PluginClient.getInstance().isBound()) {
                Logger.debug(TAG, "handleServiceArgs dropped: %s", component);
                return true;
            }
        } catch (IllegalAccessException | ClassCastException e) {
            Logger.warn(TAG, "handleServiceArgs: %s", e);
        }
        return false;
    }

    /** True when the process was marked invalid: no clone application to tell of the change. */
    public boolean handleConfigurationChanged(Configuration configuration) {
        return PluginClient.getInstance().isInvalid();
    }
}
