/*
 * Handles package broadcasts by scheduling a package refresh on the main thread, whatever the
 * action is. A package-added broadcast for the 64-bit host package also notifies host support at
 * once, before the refresh is scheduled.
 */
package com.qihoo.safe.clonemaster.core.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.safe.clonemaster.core.CoreConfig;
import com.qihoo.safe.clonemaster.core.HostSupport;
import com.qihoo.safe.clonemaster.core.util.Logger;
import com.qihoo.safe.clonemaster.core.runtime.ContextHolder;

public class PluginBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = PluginBroadcastReceiver.class.getSimpleName();

    /**
     * Shared by every instance and bound to the main looper, so the refresh always runs on the
     * main thread. It is created by the first receiver constructed.
     */
    private static Handler handler;

    private static Runnable delayedTask = new Runnable() {
        @Override
        public void run() {
            ContextHolder.getInstance().refreshPackages();
        }
    };

    public PluginBroadcastReceiver() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "onReceive: %s", intent);
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null) {
                // For a package URI the scheme-specific part is the bare package name, which is
                // compared with the 64-bit host package name.
                String pkg = data.getSchemeSpecificPart();
                if (pkg.equals(CoreConfig.getBit64PackageName())) {
                    Logger.debug(TAG, "64 bits host is installed: %s", pkg);
                    HostSupport.getInstance().onHost64Installed(context);
                }
            }
        }
        // Removing the pending task before reposting it debounces the refresh. A burst of
        // broadcasts gives a single refresh, 1000 ms after the last one.
        handler.removeCallbacks(delayedTask);
        handler.postDelayed(delayedTask, 1000);
    }
}
