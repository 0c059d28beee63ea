/*
 * Handles commands sent as start intents, chosen by the intent's action. The enabling action opens
 * LockscreenEnablingActivity only while the settings' isMutualExcludeEnabled is false. The
 * user-enable action stores the "enabled" extra and then starts or stops LockscreenService,
 * passing along the optional "notification" extra. Any exception is logged, and START_NOT_STICKY
 * keeps a killed process from recreating the service without a new command.
 */
package com.qihoo.safe.common.lockscreen;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.qihoo.safe.common.lockscreen.util.LockscreenLog;

/**
 *
 * 处理命令的Service
 *
 */

public class LockscreenCommandService extends Service {

    private static final String TAG = LockscreenCommandService.class.getSimpleName();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LockscreenLog.debug(TAG, "LockscreenCommandService.onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LockscreenLog.debug(TAG, "LockscreenCommandService.onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LockscreenLog.debugFormat(TAG, "LockscreenCommandService.onStartCommand: %s", intent);
        // A null intent carries no command and is ignored.
        if (intent != null) {
            try {
                if (!TextUtils.isEmpty(intent.getAction())) {
                    String action = intent.getAction();
                    switch (action) {
                        case "com.qihoo.safe.common.lockscreen.ACTION_START_USER_ENABLING_IF_NEED":
                            if (!LockscreenManager.getInstance().getSettings().isMutualExcludeEnabled()) {
                                Intent enablingIntent = new Intent(this, LockscreenEnablingActivity.class);
                                // NEW_TASK is required to start an activity from a service
                                // context.
                                enablingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(enablingIntent);
                            } else {
                                LockscreenLog.warn(TAG, "already enabled, ignore");
                            }
                            break;
                        case "com.qihoo.safe.common.lockscreen.ACTION_USER_ENABLE":
                            // A command without the "enabled" extra does nothing, so the default
                            // of true passed to getBooleanExtra is never the value used.
                            if (intent.hasExtra("enabled")) {
                                Notification notification = intent.getParcelableExtra("notification");
                                boolean newState = intent.getBooleanExtra("enabled", true);
                                // Only a real change is stored; the same value is just logged.
                                // The service follows the command either way, so OK on a fresh
                                // install, where the setting already reads true, starts it too.
                                // The notification extra may be null.
                                if (newState != LockscreenManager.getInstance().getSettings().isUserEnabled()) {
                                    LockscreenManager.getInstance().getSettings().setUserEnabled(newState);
                                } else {
                                    LockscreenLog.debugFormat(TAG, "config unchanged: %b", newState);
                                }
                                if (newState) {
                                    // startLockscreenService checks isMutualExcludeEnabled itself,
                                    // so an enable command does not start the service while that
                                    // setting is off.
                                    LockscreenService.startLockscreenService(getApplicationContext(), notification);
                                } else {
                                    LockscreenService.stopLockscreenService(getApplicationContext());
                                }
                            }
                            break;
                        // Unknown actions are ignored without logging.
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                LockscreenLog.warnWithThrowable(TAG, "error when handling command", e);
            }
        }
        return START_NOT_STICKY;
    }
}
