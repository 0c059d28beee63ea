/*
 * Receives crash broadcasts and turns them into crash handling and reports. The throwable arrives
 * inside a Bundle and is read with the crashed package's class loader when one is known. It goes
 * to the configured provider's handleCrash and, if present, to CrashReporter together with the
 * crashed process's logs and svr logs.
 */
package com.qihoo.safe.clonemaster.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.qihoo.safe.clonemaster.core.am.ActivityManagerHelper;
import com.qihoo.safe.clonemaster.core.core.CrashInfo;
import com.qihoo.safe.clonemaster.core.core.PluginExtras;
import com.qihoo.safe.clonemaster.core.runtime.Install64Status;
import com.qihoo.safe.clonemaster.core.util.CrashActions;
import com.qihoo.safe.clonemaster.core.util.Logger;

/**
 * receive broadcasts from Plugin Process
 */
public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = BootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "onReceive: %s", intent);
        if (CrashActions.ACTION_CRASH.equals(intent.getAction())) {
            final String packageName = intent.getStringExtra(PluginExtras.EXTRA_PACKAGE);
            Bundle bundle = intent.getBundleExtra(PluginExtras.EXTRA_THROWABLE);
            // Without a bundle there is no throwable to read, so the crash is only logged.
            if (bundle == null) {
                Logger.error(TAG, "receive crash intent but no bundle: %s", packageName);
            } else {
                ClassLoader loader = Install64Status.getClassLoader(packageName);
                if (loader != null) {
                    // Set before getSerializable, because the bundle deserializes its contents
                    // with this loader; when none is found, its default loader is used.
                    bundle.setClassLoader(loader);
                }
                Throwable throwable =
                        (Throwable) bundle.getSerializable(PluginExtras.EXTRA_THROWABLE);
                boolean isActive = intent.getBooleanExtra(PluginExtras.EXTRA_ACTIVE_PROCESS, false);
                Logger.debug(TAG, "onReceive plugin crash (%b): %s", isActive, packageName);
                // Called even when the bundle held no throwable, so the provider gets null in that
                // case.
                CoreConfig.getProvider().handleCrash(packageName, isActive, throwable);
                if (throwable != null) {
                    String[] logs = intent.getStringArrayExtra(PluginExtras.EXTRA_LOG);
                    if (logs == null) {
                        // When the broadcast carries no logs, this process's own logs are used
                        // instead.
                        logs = Logger.getLogs();
                    }
                    String[] svrLogs = intent.getStringArrayExtra(PluginExtras.EXTRA_LOG_SVR);
                    if (svrLogs == null) {
                        // These are absent when the sender was the svr process, as
                        // CrashHandler.buildCrashIntent skips them there, so they are fetched
                        // here.
                        svrLogs = ActivityManagerHelper.INSTANCE.getLogs(0);
                    }
                    CrashInfo crashInfo = new CrashInfo();
                    crashInfo.processName = intent.getStringExtra(PluginExtras.EXTRA_PROCESS_NAME);
                    crashInfo.methodName = intent.getStringExtra(PluginExtras.EXTRA_METHOD_NAME);
                    crashInfo.args = intent.getStringExtra(PluginExtras.EXTRA_METHOD_ARGS);
                    CrashReporter.getInstance().report(packageName, crashInfo, throwable, logs, svrLogs);
                }
            }
        }
    }
}
