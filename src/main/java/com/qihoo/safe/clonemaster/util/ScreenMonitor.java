/*
 * Reports screen-on, screen-off and user-present broadcasts to a single listener. One receiver is
 * registered on the application context the first time setListener runs. Later calls only swap the
 * listener. release clears the listener and unregisters the receiver, and the next setListener
 * registers it again. While the listener is null, broadcasts are dropped.
 */
package com.qihoo.safe.clonemaster.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the screen turns on or off and when the user unlocks the device.
 */
public class ScreenMonitor {

    public interface ScreenStateListener {
        void onScreenOn();

        void onScreenOff();

        void onUserPresent();
    }

    private final Context context;
    private ScreenStateListener listener;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Copying the field once means the null check and the call use the same reference,
            // even if release clears the field in between.
            ScreenStateListener l = listener;
            if (l == null) {
                return;
            }
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                l.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                l.onScreenOff();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                l.onUserPresent();
            }
        }
    };
    /**
     * Guards against registering twice and against unregistering a receiver that is not
     * registered, which Context rejects with an IllegalArgumentException.
     */
    private boolean registered;

    public ScreenMonitor(Context context) {
        // The receiver is tied to the application context rather than to whatever component passed
        // this context in.
        this.context = context.getApplicationContext();
    }

    /**
     * Passing null keeps the receiver registered but mutes it until a listener is set again.
     */
    public void setListener(ScreenStateListener listener) {
        this.listener = listener;
        if (!registered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            context.registerReceiver(receiver, filter);
            registered = true;
        }
    }

    public void release() {
        listener = null;
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }
}
