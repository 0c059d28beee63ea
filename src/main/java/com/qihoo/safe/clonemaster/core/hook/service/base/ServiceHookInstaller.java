/*
 * Installs a fixed list of nineteen service hooks, in order. When serviceName is null, each hook's
 * installHook runs. Otherwise only a hook whose getServiceName equals serviceName runs, and it
 * runs installBase, which skips whatever steps a subclass adds in its own installHook. When one
 * hook fails, the failure is logged and the loop goes on to the next.
 */
package com.qihoo.safe.clonemaster.core.hook.service.base;

import android.content.Context;

import com.qihoo.safe.clonemaster.core.hook.service.*;
import com.qihoo.safe.clonemaster.core.util.Logger;

/**
 * Installs the service hooks of a clone's process: every hook, or, keyed by a service name, the
 * proxy of that one service alone.
 */
public class ServiceHookInstaller {
    private static final String TAG = ServiceHookInstaller.class.getSimpleName();

    private final Context mContext;
    private final String serviceName;

    /** serviceName null installs every hook. */
    public ServiceHookInstaller(Context context, String serviceName) {
        mContext = context;
        this.serviceName = serviceName;
    }

    public void install(ClassLoader classLoader) {
        // All hooks are constructed on every call, even when only one service is asked for; the
        // constructors run before the try, so only install failures are caught.
        ServiceHook[] hooks = {new ClipboardHook(mContext), new ConnectivityHook(mContext),
                new ContentHook(mContext), new ContextHubHook(mContext), new DevicePolicyHook(mContext),
                new DisplayHook(mContext), new DropBoxHook(mContext), new GraphicsStatsHook(mContext),
                new ImmsHook(mContext), new InputMethodHook(mContext), new IphoneSubInfoHook(mContext),
                new JobSchedulerHook(mContext), new LocationHook(mContext), new MediaRouterHook(mContext),
                new MountHook(mContext), new NetworkManagementHook(mContext), new NotificationHook(mContext),
                new PowerHook(mContext), new RecoveryHook(mContext)};
        for (ServiceHook hook : hooks) {
            try {
                if (serviceName == null) {
                    hook.installHook(classLoader);
                } else if (serviceName.equals(hook.getServiceName())) {
                    // the base install: RecoveryHook's own installHook comes here
                    hook.installBase(classLoader);
                }
            } catch (Throwable e) {
                // Throwable is caught so that one service's failure, including an Error, does not
                // stop the hooks after it.
                Logger.warn(TAG, "install %s failed: %s", hook.getServiceName(), e);
            }
        }
    }
}
