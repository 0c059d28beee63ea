package com.qihoo.safe.common.lockscreen.util;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.qihoo.safe.common.lockscreen.LockscreenResources;

/**
 * Invisible activity shown over the keyguard: asks the system to dismiss the keyguard (the user
 * enters the PIN or pattern of a secure one), then starts the pending intent, if any, and finishes.
 */
public class UnlockActivity extends Activity {
    private static final String TAG = UnlockActivity.class.getSimpleName();
    private static final String EXTRA_INTENT = "intent";

    /**
     * Starts the intent once the keyguard is gone.
     */
    public static void startAfterUnlock(Activity activity, Intent intent) {
        Intent unlockIntent = new Intent(activity, UnlockActivity.class);
        unlockIntent.putExtra(EXTRA_INTENT, intent);
        activity.startActivity(unlockIntent);
        activity.overridePendingTransition(LockscreenResources.AnimRes.no_anim, LockscreenResources.AnimRes.no_anim);
    }

    /**
     * Only dismisses the keyguard.
     */
    public static void requestUnlock(Activity activity) {
        startAfterUnlock(activity, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && keyguardManager.isKeyguardLocked()) {
            keyguardManager.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                @Override
                public void onDismissSucceeded() {
                    launchAndFinish();
                }

                @Override
                public void onDismissCancelled() {
                    LockscreenLog.debug(TAG, "unlock cancelled");
                    finish();
                }

                @Override
                public void onDismissError() {
                    LockscreenLog.warn(TAG, "unlock failed");
                    finish();
                }
            });
        } else {
            // Not locked, or an older system where FLAG_DISMISS_KEYGUARD does the dismissing.
            launchAndFinish();
        }
    }

    private void launchAndFinish() {
        Intent target = getIntent().getParcelableExtra(EXTRA_INTENT);
        if (target != null) {
            try {
                startActivity(target);
            } catch (Exception e) {
                LockscreenLog.error(TAG, "start after unlock failed", e);
            }
        }
        finish();
        overridePendingTransition(LockscreenResources.AnimRes.no_anim, LockscreenResources.AnimRes.no_anim);
    }
}
