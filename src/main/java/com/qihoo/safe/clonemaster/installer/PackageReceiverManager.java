/*
 * Holds at most one BroadcastReceiver, which calls the PackageChangeListener on package added,
 * removed and install-progress broadcasts. register creates the receiver only when none is held,
 * so repeated calls register once. unregister clears it, so register can be used again.
 */
package com.qihoo.safe.clonemaster.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.qihoo.safe.clonemaster.core.util.CrashActions;

public class PackageReceiverManager {

    public interface PackageChangeListener {
        void onPackageChanged();
    }

    private BroadcastReceiver receiver;
    private final PackageChangeListener listener;

    public PackageReceiverManager(PackageChangeListener listener) {
        this.listener = listener;
    }

    public void register(Context context) {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (listener != null) {
                        listener.onPackageChanged();
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(CrashActions.getAction(Intent.ACTION_PACKAGE_ADDED));
            filter.addAction(CrashActions.getAction(Intent.ACTION_PACKAGE_REMOVED));
            filter.addAction(CrashActions.ACTION_INSTALL_PROGRESS);
            // With a data scheme set, only intents whose data URI uses the package scheme match,
            // and this includes the install-progress action.
            filter.addDataScheme("package");
            context.registerReceiver(receiver, filter);
        }
    }

    public void unregister(Context context) {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
