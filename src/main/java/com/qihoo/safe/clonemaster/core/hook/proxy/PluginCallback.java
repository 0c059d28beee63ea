/*
 * Intercepts messages on the process's main-thread handler before that handler processes them, so
 * that activity launches and service creations can be rewritten or deferred for the cloned
 * component. PluginCallbackHook installs an instance as the handler's mCallback and wraps whatever
 * callback was there before. While disabled, handleMessage returns false and the handler proceeds
 * as if no callback existed. For LAUNCH_ACTIVITY and CREATE_SERVICE, if the client has no bound
 * application yet, a process record is created, the application is bound, and a copy of the
 * message is re-posted at the front of the queue so it runs again after binding. Otherwise the
 * launch record gets its intent, activity info and package info replaced before the previous
 * callback and the handler's own handleMessage run.
 */
package com.qihoo.safe.clonemaster.core.hook.proxy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.qihoo.safe.clonemaster.core.CoreConfig;
import com.qihoo.safe.clonemaster.core.am.ActivityManagerHelper;
import com.qihoo.safe.clonemaster.core.am.ProcessRecord;
import com.qihoo.safe.clonemaster.core.client.PluginClient;
import com.qihoo.safe.clonemaster.core.core.HostProcessInfo;
import com.qihoo.safe.clonemaster.core.core.PluginExtras;
import com.qihoo.safe.clonemaster.core.gms.GmsChecker;
import com.qihoo.safe.clonemaster.core.intercept.MessageInterceptor;
import com.qihoo.safe.clonemaster.core.runtime.ContextHolder;
import com.qihoo.safe.clonemaster.core.runtime.Install64Status;
import com.qihoo.safe.clonemaster.core.reflect.FieldHelper;
import com.qihoo.safe.clonemaster.core.reflect.ReflectHelper;
import com.qihoo.safe.clonemaster.core.stub.StubActivityRecord;
import com.qihoo.safe.clonemaster.core.utils.GmsProcessUtils;
import com.qihoo.safe.clonemaster.core.util.Logger;

import mirror.android.app.ActivityManagerNativeRef;
import mirror.android.app.ActivityThreadRef.ActivityClientRecordRef;
import mirror.android.app.ContextImplRef;
import mirror.android.app.IActivityManagerRef;
import mirror.android.app.LoadedApkRef;

public class PluginCallback implements Handler.Callback {
    /**
     * Main handler whose mCallback this object occupies; re-posted messages and the final
     * handleMessage call both go to it.
     */
    private Handler handler;
    /**
     * Callback that sat on the handler before this one, possibly null; it is offered each message
     * ahead of the handler itself.
     */
    private Handler.Callback callback;
    /**
     * Defaults to false, so nothing is intercepted until setEnabled(true); PluginCallbackHook
     * copies its own state in at install time.
     */
    private boolean enabled;

    /**
     * Maps a message code to a name for log output only; codes outside 100 to 149 are printed as
     * their number.
     */
    private String getMessageName(int what) {
        switch (what) {
            case 100:
                return "LAUNCH_ACTIVITY";
            case 101:
                return "PAUSE_ACTIVITY";
            case 102:
                return "PAUSE_ACTIVITY_FINISHING";
            case 103:
                return "STOP_ACTIVITY_SHOW";
            case 104:
                return "STOP_ACTIVITY_HIDE";
            case 105:
                return "SHOW_WINDOW";
            case 106:
                return "HIDE_WINDOW";
            case 107:
                return "RESUME_ACTIVITY";
            case 108:
                return "SEND_RESULT";
            case 109:
                return "DESTROY_ACTIVITY";
            case 110:
                return "BIND_APPLICATION";
            case 111:
                return "EXIT_APPLICATION";
            case 112:
                return "NEW_INTENT";
            case 113:
                return "RECEIVER";
            case 114:
                return "CREATE_SERVICE";
            case 115:
                return "SERVICE_ARGS";
            case 116:
                return "STOP_SERVICE";
            case 117:
                return "REQUEST_THUMBNAIL";
            case 118:
                return "CONFIGURATION_CHANGED";
            case 119:
                return "CLEAN_UP_CONTEXT";
            case 120:
                return "GC_WHEN_IDLE";
            case 121:
                return "BIND_SERVICE";
            case 122:
                return "UNBIND_SERVICE";
            case 123:
                return "DUMP_SERVICE";
            case 124:
                return "LOW_MEMORY";
            case 125:
                return "ACTIVITY_CONFIGURATION_CHANGED";
            case 126:
                return "RELAUNCH_ACTIVITY";
            case 127:
                return "PROFILER_CONTROL";
            case 128:
                return "CREATE_BACKUP_AGENT";
            case 129:
                return "DESTROY_BACKUP_AGENT";
            case 130:
                return "SUICIDE";
            case 131:
                return "REMOVE_PROVIDER";
            case 132:
                return "ENABLE_JIT";
            case 133:
                return "DISPATCH_PACKAGE_BROADCAST";
            case 134:
                return "SCHEDULE_CRASH";
            case 135:
                return "DUMP_HEAP";
            case 136:
                return "DUMP_ACTIVITY";
            case 137:
                return "SLEEPING";
            case 138:
                return "SET_CORE_SETTINGS";
            case 139:
                return "UPDATE_PACKAGE_COMPATIBILITY_INFO";
            case 140:
                return "TRIM_MEMORY";
            case 141:
                return "DUMP_PROVIDER";
            case 142:
                return "UNSTABLE_PROVIDER_DIED";
            case 143:
                return "REQUEST_ASSIST_CONTEXT_EXTRAS";
            case 144:
                return "TRANSLUCENT_CONVERSION_COMPLETE";
            case 145:
                return "INSTALL_PROVIDER";
            case 146:
                return "ON_NEW_ACTIVITY_OPTIONS";
            case 147:
                return "CANCEL_VISIBLE_BEHIND";
            case 148:
                return "BACKGROUND_VISIBLE_BEHIND_CHANGED";
            case 149:
                return "ENTER_ANIMATION_COMPLETE";
            default:
                return Integer.toString(what);
        }
    }


    PluginCallback(Handler handler, Handler.Callback cb) {
        this.handler = handler;
        this.callback = cb;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns false when disabled, which lets Handler.dispatchMessage call handleMessage itself.
     * When enabled it returns true or throws, because it calls the previous callback and the
     * handler's handleMessage itself after the per-message work below. A message that was
     * re-posted returns true at once, so this copy is dropped and only the re-posted one is
     * processed.
     */
    @Override
    public boolean handleMessage(Message message) {
        if (!enabled) {
            return false;
        }
        switch (message.what) {
            case 100: {
                Logger.debug("PluginCallback", "handleMessage (%d, %s): %s",
                        message.what, getMessageName(message.what), message.obj);
                // false means the message was re-posted to the front of the queue
                if (!handleLaunchActivity(message)) {
                    return true;
                }
                break;
            }
            case 108: {
                try {
                    // SEND_RESULT is only logged: the results field is read reflectively, and a
                    // failed read is logged without stopping dispatch.
                    Object results = FieldHelper.readField(message.obj, "results");
                    Logger.debug("PluginCallback", "handleMessage (%d, %s): %s", message.what, getMessageName(message.what), results);
                } catch (IllegalAccessException e) {
                    Logger.error("PluginCallback", "get result data exception", e);
                }
                break;
            }
            case 114: {
                ReflectHelper serviceData = ReflectHelper.on(message.obj);
                // The service's package and process names decide which process record is created
                // if the client is not bound yet.
                ServiceInfo info = (ServiceInfo) serviceData.get("info");
                Logger.debug("PluginCallback", "handleMessage (%d, %s): %s, %s, %s",
                        message.what, getMessageName(message.what),
                        info.name, info.packageName, info.applicationInfo.packageName);
                // True means an application was just bound. Message.obtain copies the message
                // because the looper recycles the original once this call returns, and returning
                // true keeps the original from reaching the handler in this round.
                if (initProcessIfNeeded(info.packageName, info.processName)) {
                    Logger.debug("PluginCallback", "handleMessage CREATE_SERVICE (not bound), resend");
                    handler.sendMessageAtFrontOfQueue(Message.obtain(message));
                    return true;
                }
                break;
            }
            case 115: {
                Logger.debug("PluginCallback", "handleMessage (%d, %s): %s",
                        message.what, getMessageName(message.what), message.obj);
                // SERVICE_ARGS may be consumed by the interceptor; when it reports handled,
                // neither the previous callback nor the handler sees the message.
                boolean handled = MessageInterceptor.getInstance().handleServiceArgs(message.obj);
                if (handled) {
                    return true;
                }
                break;
            }
            case 118: {
                Logger.debug("PluginCallback", "handleMessage (%d, %s): %s",
                        message.what, getMessageName(message.what), message.obj);
                // message.obj is cast to Configuration for the interceptor; a handled result stops
                // dispatch the same way as for SERVICE_ARGS.
                boolean handled = MessageInterceptor.getInstance().handleConfigurationChanged((Configuration) message.obj);
                if (handled) {
                    return true;
                }
                break;
            }
            default: {
                Logger.debug("PluginCallback", "handleMessage (%d, %s): %s",
                        message.what, getMessageName(message.what), message.obj);
                break;
            }
        }

        // The previous callback gets the first chance. If it is absent or returns false, the
        // handler's own handleMessage runs. True is returned either way so Handler does not
        // dispatch a second time. An exception from either is logged and thrown on to the looper,
        // as it would be without this callback.
        try {
            if (callback == null || !callback.handleMessage(message)) {
                handler.handleMessage(message);
                return true;
            }
        } catch (Exception e) {
            Logger.error("PluginCallback", "exception in callback %s", e, message);
            throw e;
        }
        return true;
    }

    /**
     * Used when no ActivityInfo is known for a launched component. Only a component that
     * GmsChecker recognises gets a process set up under the GMS package with the checker's process
     * name. Anything else is logged and yields false, so the caller does not re-post.
     */
    private boolean initProcessForComponent(ComponentName component) {
        boolean bound = false;
        if (GmsChecker.isGmsComponent(component)) {
            Logger.debug("PluginCallback", "handleBindApplication (GMS): %s", component);
            String processName = GmsChecker.getProcessName(component);
            bound = initProcessIfNeeded("com.google.android.gms", processName);
        } else {
            Logger.debug("PluginCallback", "handleBindApplication but no info is found: %s", component);
        }
        return bound;
    }

    /**
     * Returns true only when it has just bound an application, which callers take as the signal to
     * re-post their message. If the client already has a bound application, it returns false at
     * once. A null record marks the client invalid and returns false without binding. A record
     * whose pid differs from this process also marks the client invalid, yet binding still happens
     * and true is returned.
     */
    private boolean initProcessIfNeeded(String pkgName, String processName) {
        if (PluginClient.getInstance().isBound() && PluginClient.getInstance().getBoundApplication() != null) {
            return false;
        }
        ProcessRecord record = initProcessRecord(pkgName, processName);
        if (record == null) {
            Logger.error("PluginCallback", "handleBindApplication init process failed: %s, %s", pkgName, processName);
            PluginClient.getInstance().setInvalid(true);
            return false;
        }
        if (record.pid != Process.myPid()) {
            Logger.error("PluginCallback", "handleBindApplication init process but invalid: %s", record);
            PluginClient.getInstance().setInvalid(true);
        }
        PluginClient.getInstance().bindApplication();
        return true;
    }

    /**
     * Rewrites the ActivityClientRecord in message.obj so the launch proceeds with the target
     * intent and the stub record's ActivityInfo. It returns false only after re-posting a copy of
     * the message, which tells handleMessage to stop. True lets dispatch continue, including the
     * early exits where nothing is rewritten.
     */
    private boolean handleLaunchActivity(Message message) {
        Intent stubIntent = ActivityClientRecordRef.intent.get(message.obj);
        if (stubIntent == null) {
            Logger.error("PluginCallback", "handleLaunchActivity but no stub intent");
            return true;
        }

        // A target ActivityInfo in the extras, combined with no process record for this pid, means
        // this process is unknown to ActivityManagerHelper, so a record is created for it; the
        // result is not checked.
        ActivityInfo targetInfo = stubIntent.getParcelableExtra(PluginExtras.EXTRA_TARGET_INFO);
        if (targetInfo != null
                && ActivityManagerHelper.INSTANCE.findProcessRecord(Process.myPid()) == null) {
            Logger.debug("PluginCallback", "handleLaunchActivity and no process record, init existing process");
            initProcessRecord(targetInfo.packageName, targetInfo.processName);
        }

        // StubActivityRecord reads the target intent and info out of the stub intent; if either is
        // missing, the launch cannot be rewritten and only binding is attempted.
        StubActivityRecord instance = new StubActivityRecord(stubIntent);
        Logger.debug("PluginCallback", "handleLaunchActivity, saveInstance: %s", instance);
        if (instance.intent == null || instance.info == null) {
            ComponentName component = stubIntent.getComponent();
            if (component != null) {
                // A resolvable ActivityInfo binds by its own package and process; failing that,
                // only a GMS component can bind.
                ActivityInfo info = ContextHolder.getInstance().getActivityInfo(component, 0);
                boolean bound = info == null
                        ? initProcessForComponent(component)
                        : initProcessIfNeeded(info.packageName, info.processName);
                if (bound) {
                    Logger.debug("PluginCallback", "handleLaunchActivity (not bound), resend");
                    handler.sendMessageAtFrontOfQueue(Message.obtain(message));
                    return false;
                }
            }
            // Reached when nothing was bound or the stub intent has no component; the message goes
            // on unmodified.
            Logger.debug("PluginCallback", "handleLaunchActivity and no instance intent (%s)", component);
            return true;
        }

        Intent target = instance.intent;
        IBinder token = ActivityClientRecordRef.token.get(message.obj);
        ActivityInfo stubInfo = instance.info;

        Logger.debug("PluginCallback", "handleLaunchActivity: %s, %s", stubInfo.name, stubInfo.packageName);
        // Even a complete stub record must wait for binding, because the LoadedApk taken from
        // PluginClient below comes from the bound application.
        if (initProcessIfNeeded(stubInfo.packageName, stubInfo.processName)) {
            Logger.debug("PluginCallback", "handleLaunchActivity (not bound), resend");
            handler.sendMessageAtFrontOfQueue(Message.obtain(message));
            return false;
        }

        // A null packageInfo on the record is filled in. The client's LoadedApk is used when its
        // package name matches the stub package. Otherwise the mPackageInfo of the context that
        // Install64Status returns for that package is used. A non-null packageInfo is left as it
        // is.
        Object oldPackageInfo = ActivityClientRecordRef.packageInfo.get(message.obj);
        if (oldPackageInfo == null) {
            Object newPackageInfo = PluginClient.getInstance().getLoadedApk();
            String oldPackageName = null;
            if (newPackageInfo != null) {
                oldPackageName = LoadedApkRef.mPackageName.get(newPackageInfo);
                if (stubInfo.packageName.equals(oldPackageName)) {
                    Logger.debug("PluginCallback", "handleLaunchActivity, record package info: %s -> %s",
                            ActivityClientRecordRef.packageInfo.get(message.obj), newPackageInfo);
                    ActivityClientRecordRef.packageInfo.set(message.obj, newPackageInfo);
                    oldPackageInfo = newPackageInfo;
                }
            }

            if (oldPackageInfo == null) {
                Context context = Install64Status.getContext(stubInfo.packageName);
                newPackageInfo = ContextImplRef.mPackageInfo.get(context);
                Logger.debug("PluginCallback", "handleLaunchActivity, record package info (different): %s -> %s, %s",
                        oldPackageName, stubInfo.packageName, newPackageInfo);
                ActivityClientRecordRef.packageInfo.set(message.obj, newPackageInfo);
            }
        }

        // The system activity manager supplies the task id for this token, and
        // ActivityManagerHelper then records the activity with that task plus the caller and user
        // id carried in the stub record.
        int taskId = IActivityManagerRef.getTaskForActivity.call(ActivityManagerNativeRef.getDefault.call(), token, false);
        ActivityManagerHelper.INSTANCE.onActivityCreated(token, stubInfo, target,
                taskId, instance.caller, instance.userId);

        // When a class loader is known for the package, the target intent's extras are unparcelled
        // with it, so that Parcelable classes from that package in the extras can be resolved.
        ClassLoader classLoader = Install64Status.getClassLoader(stubInfo.packageName);
        if (classLoader != null) {
            target.setExtrasClassLoader(classLoader);
        }
        // Swapping intent and activityInfo on the record makes the activity launch with the target
        // intent and the stub record's info instead of the originals.
        ActivityClientRecordRef.intent.set(message.obj, target);
        ActivityClientRecordRef.activityInfo.set(message.obj, stubInfo);
        // When CoreConfig.getVersion() is -1, the stub info's orientation is requested only if it
        // is specified. Any other value is passed directly to setRequestedOrientation as the
        // orientation.
        if (CoreConfig.getVersion() == -1) {
            if (stubInfo.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                IActivityManagerRef.setRequestedOrientation.call(ActivityManagerNativeRef.getDefault.call(), token,
                        stubInfo.screenOrientation);
            }
        } else {
            IActivityManagerRef.setRequestedOrientation.call(ActivityManagerNativeRef.getDefault.call(), token,
                    CoreConfig.getVersion());
        }
        return true;
    }

    /**
     * Names that match the host's own package are remapped before initProcess. GmsProcessUtils
     * types 0, 1 and 2 map to the GMS package with the persistent, main and ui process names. Any
     * other type takes the package and process from this pid's existing record, if there is one,
     * and an empty package there marks the client invalid and returns null. Other packages pass
     * through unchanged, and the record is created for the host process's user id.
     */
    private ProcessRecord initProcessRecord(String pkg, String processName) {
        Context hostContext = ContextHolder.getInstance().getHostContext();
        if (pkg.equals(hostContext.getPackageName())) {
            int type = GmsProcessUtils.getProcessType(processName);
            if (type == 0) {
                Logger.debug("PluginCallback", "initProcessIfNecessary (GMS persistent): %s, %s",
                        pkg, processName);
                pkg = "com.google.android.gms";
                processName = "com.google.android.gms.persistent";
            } else if (type == 1) {
                Logger.debug("PluginCallback", "initProcessIfNecessary (GMS): %s, %s",
                        pkg, processName);
                pkg = "com.google.android.gms";
                processName = "com.google.android.gms";
            } else if (type == 2) {
                Logger.debug("PluginCallback", "initProcessIfNecessary (GMS UI): %s, %s",
                        pkg, processName);
                pkg = "com.google.android.gms";
                processName = "com.google.android.gms.ui";
            } else {
                ProcessRecord rawRecord = ActivityManagerHelper.INSTANCE
                        .findProcessRecord(Process.myPid());
                if (rawRecord != null) {
                    String rawPkg = rawRecord.getPackageName();
                    if (TextUtils.isEmpty(rawPkg)) {
                        Logger.error("PluginCallback", "initProcessIfNecessary but no package: %s, %s",
                                pkg, processName);
                        PluginClient.getInstance().setInvalid(true);
                        return null;
                    }
                    pkg = rawPkg;
                    processName = rawRecord.processName;
                }
            }
        } else {
            Logger.debug("PluginCallback", "initProcessIfNecessary: %s, %s", pkg, processName);
        }

        int userId = HostProcessInfo.getUserId();
        return ActivityManagerHelper.INSTANCE.initProcess(pkg, processName, userId);
    }

}
