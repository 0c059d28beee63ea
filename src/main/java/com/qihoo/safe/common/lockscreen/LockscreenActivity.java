/*
 * Shows the lock screen over the keyguard, with a switching wallpaper, an ad view and a camera
 * shortcut. It closes itself when LockscreenManager hides the lock screen or reports an unlock,
 * shortly after an ad click, or when the camera is launched. It registers as a manager listener in
 * onCreate and unregisters in onDestroy. After that, dismiss does nothing because the manager
 * reference is null. The dismissing flag tells its own dismiss apart from a hide started
 * elsewhere, which onHide turns into a dismiss. A successful ad load marks the wallpaper pending,
 * and the next onPresent callback switches to the next wallpaper.
 */
package com.qihoo.safe.common.lockscreen;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.qihoo.safe.common.lockscreen.ad.AdView;
import com.qihoo.safe.common.lockscreen.ad.AdViewManager;
import com.qihoo.safe.common.lockscreen.util.LockscreenLog;
import com.qihoo.safe.common.lockscreen.util.UnlockActivity;
import com.qihoo.safe.common.lockscreen.widget.ImageSwitcher;

/**
 *
 * 锁屏界面的Activity，直接显示在其它Activity上
 * 显示广告
 *
 */

public class LockscreenActivity extends AppCompatActivity
        implements LockscreenView.AppShortcutLaunchListener, LockscreenManager.LockscreenListener, AdView.AdClickListener {

    private static final String TAG = LockscreenActivity.class.getSimpleName();

    public static final String ACTION_SECURE_CAMERA = MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE;

    private LockscreenView lockscreenView;
    private ImageSwitcher wallpaperSwitcher;
    private AdView adView;

    private KeyguardManager keyguardManager;
    private PowerManager powerManager;

    private LockscreenManager lockscreenManager;
    private WallpaperProvider wallpaperProvider;
    /**
     * Created when the activity is built on the main thread, so delayed dismisses run on the UI
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * The one pending delayed dismiss, kept so that a new schedule or onDestroy can cancel it.
     */
    private Runnable dismissRunnable;
    /**
     * Set in dismiss before hideLockscreen is called, so that an onHide callback for that hide
     * does not call dismiss a second time.
     */
    private boolean dismissing = false;
    /**
     * Set only by a successful ad load and cleared by onPresent, so each successful load advances
     * the wallpaper at most once.
     */
    private boolean wallpaperPending;

    public static void start(Context context) {
        Intent intent = new Intent(context, LockscreenActivity.class);
        // NEW_TASK lets callers that are not activities, such as services or receivers, start this
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order matters: initLockscreenView must run before initAd, which attaches the ad to
        // lockscreenView, and initAd must run before loadAd, which needs adView. If
        // initLockscreenView finishes the activity early, the rest of onCreate still runs.
        setShowWhenLocked();
        setContentView(LockscreenResources.LayoutRes.lockscreen_view);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        initLockscreenView();
        initWallpaper();
        initAd();
        loadAd(true);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent delivered to this instance reloads the ad with force set to false, unlike
        // the forced load in onCreate.
        loadAd(false);
    }

    private void initWallpaper() {
        wallpaperSwitcher = findViewById(LockscreenResources.IdRes.wallpaper);

        wallpaperProvider = WallpaperProvider.getInstance(getApplicationContext());
        int wallpaperRes = wallpaperProvider.getCurrentWallpaper();
        // A value of 0 means there is no wallpaper, so the switcher keeps what the layout shows.
        if (wallpaperRes != 0) {
            wallpaperSwitcher.switchImage(wallpaperRes);
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();

        releaseAd();
        releaseManager();
    }

    @Override protected void onResume() {
        // The screen state is read before super.onResume. present and the shimmer start only while
        // the screen is on; a resume with the screen off leaves them for a later resume.
        boolean isScreenOn = powerManager.isScreenOn();
        LockscreenLog.debugFormat(TAG, "onResume, screenOn? %b", isScreenOn);

        super.onResume();
        hideSystemUi();
        if (isScreenOn) {
            LockscreenManager.getInstance().present();
            lockscreenView.startShimmer();
        }
    }

    @Override protected void onPause() {
        LockscreenLog.debug(TAG, "onPause");

        super.onPause();
        lockscreenView.stopShimmer();
    }

    private void setShowWhenLocked() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    private void initLockscreenView() {
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // The manager is assigned before the isShown check, because dismiss does nothing while
        // lockscreenManager is null.
        lockscreenManager = LockscreenManager.getInstance();
        lockscreenManager.addListener(this);

        if (!lockscreenManager.isShown()) {
            // The activity closes at once if the manager does not report the lock screen as shown,
            // and it may still request a keyguard unlock.
            dismiss(true);
        }

        lockscreenView = findViewById(LockscreenResources.IdRes.lockscreen_view);
        lockscreenView.setShortcut(getResources().getString(LockscreenResources.StringRes.lockscreen_label_shortcut_camera),
                ContextCompat.getDrawable(this, LockscreenResources.DrawableRes.lockscreen_ic_camera));
        lockscreenView.setOnAppShortcutLaunchListener(this);
    }

    /**
     * Nulling the manager makes any later dismiss, including a delayed one already posted, a
     * no-op. The pending runnable is also cancelled.
     */
    private void releaseManager() {
        if (lockscreenManager != null) {
            lockscreenManager.removeListener(this);
            lockscreenManager = null;
        }

        if (dismissRunnable != null) {
            handler.removeCallbacks(dismissRunnable);
            dismissRunnable = null;
        }
    }

    private void initAd() {
        // The ad view comes from the application-wide AdViewManager, so releaseAd only detaches it
        // and clears its listener.
        adView = AdViewManager.getInstance(getApplication()).getAdView();
        if (adView != null) {
            adView.setAdClickListener(this);
            lockscreenView.setAdvView(adView);
        }
    }

    private void releaseAd() {
        if (adView != null) {
            lockscreenView.setAdvView(null);
            adView.setAdClickListener(null);
            adView = null;
        }
    }

    // This snippet hides the system bars.
    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            decorView.setSystemUiVisibility(8);
        } else {
            // With immersive sticky, a swipe shows the bars for a short time and they hide again
            // by themselves.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Back is ignored, so the lock screen cannot be closed with the Back key.
     */
    @Override public void onBackPressed() {}

    //////////////////////////////////////////////////////////////////////////////////////////////
    // line: app shortcut
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override public void onShortcutLaunch() {
        LockscreenLog.debug(TAG, "onLaunchAppShortcut()");
        try {
            // The intents are tried in order: secure camera, then still-image camera, then an
            // explicit component after unlock. If an intent has no handler, startActivity throws,
            // startIntentSafely returns false, and the next one is tried.
            if (!launchSecureCamera() && !launchStillImageCamera()) {
                launchCameraActivity();
            }
        } catch (Exception e) {
            LockscreenLog.error(TAG, "launchShortcut failed", e);
        }
    }

    /**
     * Returns true only if startActivity did not throw. The transition is replaced by no_anim in
     * both directions.
     */
    private boolean startIntentSafely(Intent intent) {
        try {
            startActivity(intent);
            overridePendingTransition(LockscreenResources.AnimRes.no_anim, LockscreenResources.AnimRes.no_anim);
            return true;
        } catch (Exception ignored) {}
        return false;
    }

    private boolean launchSecureCamera() {
        return startIntentSafely(new Intent(ACTION_SECURE_CAMERA));
    }

    private boolean launchStillImageCamera() {
        return startIntentSafely(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));
    }

    /**
     * Resolves the still-image intent to a concrete component and has UnlockActivity start it
     * after unlocking. dismiss(false) closes this screen without requesting a keyguard unlock
     * itself. If nothing resolves, nothing happens.
     */
    private void launchCameraActivity() {
        final Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        ComponentName cn = intent.resolveActivity(getPackageManager());
        if (cn != null) {
            Intent cameraIntent = new Intent();
            cameraIntent.setComponent(cn);
            UnlockActivity.startAfterUnlock(LockscreenActivity.this, cameraIntent);
            dismiss(false);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // line: LockscreenManager.LockscreenListener
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override public void onUnlock() {
        LockscreenLog.debug(TAG, "onUnlockTriggered");
        dismiss(true);
    }

    @Override public void onAdClicked() {
        LockscreenLog.debug(TAG, "onAdClick");
        // An ad click does not close the screen at once; the dismiss with keyguard unlock runs 500
        // ms later.
        scheduleDismiss(true);
    }

    private void scheduleDismiss(final boolean unlockKeyguard) {
        // Only the most recent schedule survives. A second click within 500 ms cancels the first
        // runnable and restarts the delay.
        if (dismissRunnable != null) {
            handler.removeCallbacks(dismissRunnable);
        }

        dismissRunnable = new Runnable() {
            @Override public void run() {
                dismiss(unlockKeyguard);
            }
        };

        handler.postDelayed(dismissRunnable, 500);
    }

    private void dismiss(boolean unlockKeyguard) {
        LockscreenLog.debugFormat(TAG, "dismiss: %b", unlockKeyguard);
        // This is a no-op once releaseManager has run.
        if (lockscreenManager != null) {
            dismissing = true;
            lockscreenManager.hideLockscreen();
            // The keyguard is handled only when an unlock is asked for and the keyguard is locked.
            // A secure keyguard is handed to UnlockActivity; an insecure one is disabled directly.
            // The no_anim transition is applied only in the branch that skips the unlock.
            if (unlockKeyguard && keyguardManager.isKeyguardLocked()) {
                if (keyguardManager.isKeyguardSecure()) {
                    UnlockActivity.requestUnlock(LockscreenActivity.this);
                } else {
                    KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("location");
                    keyguardLock.disableKeyguard();
                }
                finish();
            } else {
                finish();
                overridePendingTransition(LockscreenResources.AnimRes.no_anim, LockscreenResources.AnimRes.no_anim);
            }
        }
    }

    @Override public void onShow() {}

    @Override public void onHide() {
        LockscreenLog.debugFormat(TAG, "onLockscreenHide: %b", dismissing);
        // A hide arriving while dismissing is false was not started by this activity, so the
        // screen closes and an unlock is requested.
        if (!dismissing) {
            dismiss(true);
        }
    }

    @Override public void onCancelled() {}

    @Override
    public void onPresent() {
        if (wallpaperPending) {
            wallpaperPending = false;
            applyWallpaper();
        }
    }

    private void applyWallpaper() {
        // A value of 0 from the provider leaves the current wallpaper in place.
        int resId = wallpaperProvider.nextWallpaper();
        if (resId != 0) {
            wallpaperSwitcher.switchImage(resId);
        }
    }

    private void loadAd(boolean force) {
        if (adView != null) {
            adView.loadAd(force, new AdView.AdLoadCallback() {
                @Override
                public void onAdLoaded(boolean success) {
                    // adView is checked again because releaseAd may have cleared it before the
                    // callback arrives; a failed load never marks the wallpaper pending.
                    if (adView != null && success) {
                        wallpaperPending = true;
                    }
                }
            });
        }
    }

    @Override
    public void onStartUserEnabling() {
        // not used here
    }

    @Override
    public void onUserEnablingLeft(boolean userEnabled) {
        // not used here
    }
}
