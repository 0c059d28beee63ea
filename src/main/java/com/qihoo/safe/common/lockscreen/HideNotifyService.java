/*
 * Makes itself a foreground service with the notification that LockscreenService last received,
 * then stops itself one second later; stopping it also removes its foreground notification.
 * LockscreenService starts it from its own onCreate.
 */
package com.qihoo.safe.common.lockscreen;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.qihoo.safe.common.lockscreen.util.LockscreenLog;

/**
 *
 * 显示一个resident的通知，然后马上关闭
 *
 */

public class HideNotifyService extends Service {

    private static final String TAG = HideNotifyService.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        LockscreenLog.debug(TAG, "HideNotifyService.onCreate");

        // The foregroundStarted flag is static and shared with LockscreenService, so this call
        // promotes this service only if neither service has already done so.
        LockscreenService.startForegroundNotification(this);

        // onCreate runs on the main thread, so this Handler posts to the main looper, and stopSelf
        // runs 1000 ms after creation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        }, 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LockscreenLog.debug(TAG, "HideNotifyService.onDestroy");
        // Passing true also removes the foreground notification, not just the foreground state.
        stopForeground(true);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
