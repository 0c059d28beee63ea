/*
 * Keeps lock screen monitoring alive in a sticky foreground service. The static start helper runs
 * only while the settings' isMutualExcludeEnabled is true, using startForegroundService on Android
 * O and later. onCreate stops the service if that setting is off; otherwise it starts
 * HideNotifyService and begins LockscreenManager monitoring. onStartCommand stores the intent's
 * notification and promotes the service to the foreground once, guarded by a static flag shared
 * with HideNotifyService. onDestroy stops monitoring and clears the flag.
 */
package com.qihoo.safe.common.lockscreen;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.qihoo.safe.common.lockscreen.config.LockscreenSettings;
import com.qihoo.safe.common.lockscreen.util.LockscreenLog;

/**
 *
 * 主要的Service
 *
 */

public class LockscreenService extends Service {

    private static final String TAG = LockscreenService.class.getSimpleName();

    private LockscreenManager lockscreenManager;
    /**
     * Static and shared by both services, so only the first caller of startForegroundNotification
     * promotes itself. It is reset by stopLockscreenService and onDestroy so that the next start
     * promotes again.
     */
    private static boolean foregroundStarted = false;
    /**
     * The notification from the latest start intent. It is static so that HideNotifyService can
     * use the same notification.
     */
    private static Notification foregroundNotification;

    static void startLockscreenService(Context context, Notification notification) {
        LockscreenSettings settings = LockscreenManager.getInstance().getSettings();
        if (settings != null && settings.isMutualExcludeEnabled()) {
            Intent intent = new Intent(context, LockscreenService.class);
            intent.putExtra("notification", notification);
            // Android O and later require services started this way to call startForeground soon
            // after starting, which onStartCommand does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    static void stopLockscreenService(Context context) {
        Intent intent = new Intent(context, LockscreenService.class);
        context.stopService(intent);
        // The flag is cleared here at once as well as in onDestroy, which runs later.
        foregroundStarted = false;
    }

    public static void startForegroundNotification(Service service) {
        if (!foregroundStarted) {
            foregroundStarted = true;
            service.startForeground(500520, foregroundNotification);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LockscreenLog.debug(TAG, "LockscreenService.onCreate");

        lockscreenManager = LockscreenManager.getInstance();
        // A start that arrives after the setting was turned off stops the service right away.
        if (!lockscreenManager.getSettings().isMutualExcludeEnabled()) {
            stopSelf();
        } else {
            startService(new Intent(this, HideNotifyService.class));
            lockscreenManager.startMonitor();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LockscreenLog.debug(TAG, "LockscreenService.onDestroy");

        lockscreenManager.stopMonitor();
        foregroundStarted = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is the system restarting the sticky service after the process was killed.
        // It carries no notification; the Application's own start, which follows, promotes it.
        if (intent == null) {
            return START_STICKY;
        }
        // Replaced on every non-null start, so the latest command's notification is the one used
        // for promotion.
        foregroundNotification = intent.getParcelableExtra("notification");
        LockscreenLog.debugFormat(TAG, "LockscreenService.onStartCommand: %s, %s", intent, foregroundNotification);
        startForegroundNotification(this);
        return START_STICKY;
    }
}
