/*
 * Runs the loading screen shown while a cloned app package, named in the intent extras, is
 * prepared and launched through the plugin manager. onCreate sends the user to MainActivity if the
 * package is unavailable, installs GMS packages first when they are missing, and then calls
 * loadAdThenLaunch. That method queues startProcessRunnable on a worker thread to stop any running
 * process of the target, loads an interstitial ad, and queues launchTargetRunnable once the ad
 * fails or is closed. The screen finishes when an activity of the target package resumes, when the
 * target cannot be resolved, or on the second crash or process-death broadcast; the first one
 * triggers a relaunch.
 */
package com.qihoo.safe.clonemaster;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import app.dinus.com.loadingdrawable.LoadingView;
import app.dinus.com.loadingdrawable.a.c.LoadingRenderer;

import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.ads.AdManager;
import com.qihoo.safe.clonemaster.analytics.EventTracker;
import com.qihoo.safe.clonemaster.core.am.ActivityManagerHelper;
import com.qihoo.safe.clonemaster.core.am.ActivityWatcher;
import com.qihoo.safe.clonemaster.core.am.ProcessRecord;
import com.qihoo.safe.clonemaster.core.util.CrashActions;
import com.qihoo.safe.clonemaster.core.utils.IntentHelper;
import com.qihoo.safe.clonemaster.core.util.Logger;
import com.qihoo.safe.clonemaster.core.core.HostProcessInfo;
import com.qihoo.safe.clonemaster.core.core.PluginExtras;
import com.qihoo.safe.clonemaster.core.runtime.ContextHolder;
import com.qihoo.safe.clonemaster.util.AnimationUtil;
import com.qihoo.safe.clonemaster.util.PluginAppHelper;

import net.frakbot.jumpingbeans.JumpingBeans;

public class LoadingActivity extends AppCompatActivity {
    private static final String TAG = LoadingActivity.class.getSimpleName();

    private LoadingView loadingView;
    /**
     * Visible from the start; showLoadingAnimation stops it and swaps in loadingView.
     */
    private LoadingView preLoadingView;
    private TextView loadingTextView;
    /**
     * Created lazily by the first showLoadingAnimation call; null until then.
     */
    private LoadingRenderer loadingRenderer;
    private JumpingBeans textAnimator;
    private JumpingBeans gmsTextAnimator;

    private View statusView;
    /**
     * Created in onCreate on the main thread, so anything posted here runs on the UI thread.
     */
    private Handler handler;
    /**
     * targetIntent and targetActivityInfo are written by launchTargetRunnable on the worker
     * thread. They stay null until then, which is how crashReceiver tells whether a launch has
     * happened.
     */
    private Intent targetIntent;
    /**
     * Read from EXTRA_PACKAGE in onCreate. It is the package name matched against crash,
     * process-death and activity-resume events.
     */
    private String targetPackage;
    private ActivityInfo targetActivityInfo;

    /**
     * Set in onCreate and used only to log how long the GMS install took.
     */
    private long startTimeMillis;

    /**
     * Each activity instance gets its own worker thread, which onDestroy quits. Both runnables
     * below are posted to it in order, so its single looper runs startProcessRunnable before
     * launchTargetRunnable.
     */
    private Handler workerHandler;
    {
        // Runs at construction, before onCreate, so the worker looper exists before anything is
        // posted to it.
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        workerHandler = new Handler(thread.getLooper());
    }

    /**
     * Resolves the same target intent as the launch and, when a process record exists for its
     * package, process name and user, stops that process before launchTargetRunnable runs.
     */
    private Runnable startProcessRunnable = new Runnable() {

        @Override
        public void run() {
            Intent containerIntent = getIntent();
            Intent intent = IntentHelper.resolveTargetIntent(null, containerIntent);
            if (intent == null) {
                throw new RuntimeException("no target intent to launch");
            }

            // Falls back to the host process's user id when the container intent carries no user
            // extra.
            int targetUserId = containerIntent.getIntExtra(PluginExtras.EXTRA_USER_ID,
                    HostProcessInfo.getUserId());
            ActivityInfo activityInfo = ContextHolder.getPluginManager().resolveActivityInfo(intent, 0);
            // An activity the plugin manager cannot resolve ends the screen without stopping any
            // process.
            if (activityInfo == null) {
                Logger.warn(TAG, "startTargetProcesse activityinfo is null");
                finish();
            } else {
                Logger.info(TAG, "startTargetProcess: %s, %s, %d, %s, %s",
                        activityInfo.packageName, intent, targetUserId, IntentHelper.toDebugString(intent.getExtras()),
                        activityInfo);

                ProcessRecord processRecord = ActivityManagerHelper.INSTANCE.findProcessRecord(
                        activityInfo.packageName, activityInfo.processName, targetUserId);
                if (processRecord != null) {
                    ActivityManagerHelper.INSTANCE.stopProcess(processRecord.process);
                }
            }
        }
    };

    private Runnable launchTargetRunnable = new Runnable() {

        @Override
        public void run() {
            Intent containerIntent = getIntent();
            // Resolved again, not shared with startProcessRunnable, and kept in a field so
            // crashReceiver can relaunch the same intent.
            targetIntent = IntentHelper.resolveTargetIntent(null, containerIntent);
            if (targetIntent == null) {
                throw new RuntimeException("no target intent to launch");
            }

            int targetUserId = containerIntent.getIntExtra(PluginExtras.EXTRA_USER_ID,
                    HostProcessInfo.getUserId());
            EventTracker.LaunchSource launchSource = EventTracker.LaunchSource
                    .fromLabel(containerIntent.getStringExtra(PluginExtras.LAUNCHED_FROM));
            targetActivityInfo = ContextHolder.getPluginManager().resolveActivityInfo(targetIntent, 0);
            if (targetActivityInfo == null) {
                Logger.warn(TAG, "startTarget activityinfo is null");
                finish();
            } else {
                // Registered before the launch so a resume of the target's activity is not missed.
                // onDestroy unregisters it.
                ActivityManagerHelper.INSTANCE.registerListener(processListener);

                Logger.info(TAG, "startTarget: %s, %s, %d, %s, %s",
                        targetPackage, targetIntent, targetUserId,
                        IntentHelper.toDebugString(targetIntent.getExtras()), targetActivityInfo);

                ActivityManagerHelper.INSTANCE.launchIntent(targetIntent, 0);
                EventTracker.INSTANCE.onAppLaunched(targetIntent.getPackage(), launchSource);
                AdManager.INSTANCE.onLaunchCounted();
            }
        }
    };

    /**
     * Crash and process-death events share one retry. The first matching event relaunches
     * targetIntent, and the second finishes this screen. Events for other packages or processes,
     * or before the launch, are only logged.
     */
    private BroadcastReceiver crashReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // super.onDestroy runs before the receiver is unregistered, so broadcasts delivered in
            // between are ignored here.
            if (isDestroyed()) {
                return;
            }

            String action = intent.getAction();
            if (CrashActions.ACTION_CRASH.equals(action)) {
                String packageName = intent.getStringExtra(PluginExtras.EXTRA_PACKAGE);
                // A non-null targetIntent means launchTargetRunnable has already run. Crashes
                // before that, or of other packages, are only logged.
                if (targetPackage.equals(packageName) && targetIntent != null) {
                    if (!retried) {
                        Logger.info(TAG, "onReceive (crash, retry): %s, %s", targetPackage, targetIntent);
                        retried = true;

                        ActivityManagerHelper.INSTANCE.launchIntent(targetIntent, 0);
                    } else {
                        Logger.info(TAG, "onReceive (crash): %s", targetPackage);
                        finish();
                    }
                } else {
                    Logger.info(TAG, "onReceive (crash) and not target component: %s, %s", packageName, targetPackage);
                }
            } else if (CrashActions.ACTION_PROCESS_DEAD.equals(action)) {
                ProcessRecord processRecord = intent.getParcelableExtra(PluginExtras.EXTRA_PROCESS_RECORD);
                // A death counts only if the record lists the target package and its process name
                // matches the resolved target activity's process.
                if (processRecord != null && processRecord.packageNames.contains(targetPackage)
                        && targetActivityInfo != null
                        && targetActivityInfo.processName.equals(processRecord.processName)) {
                    if (!retried) {
                        Logger.info(TAG, "onReceive (dead, retry): %s, %s", targetPackage, processRecord, targetActivityInfo.processName);
                        retried = true;

                        ActivityManagerHelper.INSTANCE.launchIntent(targetIntent, 0);
                    } else {
                        Logger.info(TAG, "onReceive (dead): %s, %s", targetPackage, processRecord, targetActivityInfo.processName);
                        if (!isDestroyed()) {
                            finish();
                        }
                    }
                } else {
                    Logger.info(TAG, "onReceive (dead) and not target process: %s, %s", targetPackage, processRecord,
                            targetActivityInfo == null ? null : targetActivityInfo.processName);
                }
            }
        }
    };

    /**
     * Reset in onCreate and shared by both broadcast kinds. Example: a process death followed by a
     * crash gives one relaunch and then finish().
     */
    private boolean retried;

    private ActivityWatcher processListener = new ActivityWatcher.ActivityListener() {

        @Override
        public void onActivityCreated(ComponentName componentName, int userId) throws RemoteException {

        }

        // Any activity of the target package resuming, for any user id, means the launch
        // succeeded, so this screen is closed. finish is posted to the main-thread handler rather
        // than called in the callback.
        @Override
        public void onActivityResumed(ComponentName componentName, int userId) throws RemoteException {
            if (isDestroyed()) {
                return;
            }

            if (componentName.getPackageName().equals(targetPackage)) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Logger.info(TAG, "finish due to activity onResumed");
                        finish();
                    }
                });
            }
        }

        @Override
        public void onActivityPaused(ComponentName componentName, int userId) throws RemoteException {

        }

        @Override
        public void onActivityDestroyed(ComponentName componentName, int userId) throws RemoteException {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(TAG, "onCreate");

        setContentView(R.layout.activity_loading);
        loadingView = (LoadingView) findViewById(R.id.loading);
        loadingTextView = (TextView) findViewById(R.id.loading_text);
        statusView = findViewById(R.id.loading_status);

        loadingView = (LoadingView) findViewById(R.id.loading);
        // Hidden until showLoadingAnimation runs; preLoadingView is shown instead until then.
        loadingView.setVisibility(View.GONE);
        preLoadingView = (LoadingView) findViewById(R.id.pre_loading);
        retried = false;

        Intent containerIntent = getIntent();
        handler = new Handler();
        startTimeMillis = System.currentTimeMillis();
        targetPackage = containerIntent.getStringExtra(PluginExtras.EXTRA_PACKAGE);

        String appTitle = getIntent().getStringExtra(PluginExtras.EXTRA_PACKAGE_LABEL);
        loadingTextView.setText(String.format(getString(R.string.plugin_is_loading), appTitle));
        loadingTextView.setVisibility(View.INVISIBLE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(CrashActions.ACTION_CRASH);
        filter.addAction(CrashActions.ACTION_PROCESS_DEAD);
        // Registered before any launch path starts so crashes during the launch are seen.
        // onDestroy unregisters it last.
        registerReceiver(crashReceiver, filter);

        if (!ContextHolder.getPluginManager().isPackageAvailable(targetPackage, true)) {
            Logger.info(TAG, "apk file missing, forward to main activity");

            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else if (PluginAppHelper.areGmsPackagesInstalled(this)) {
            Logger.info(TAG, "GMS packages are installed");
            loadAdThenLaunch();
        } else {
            // gmsTextAnimator is kept in a field so the install callback and stopAllAnimations can
            // stop the dots.
            gmsTextAnimator = JumpingBeans.with((TextView)findViewById(R.id.gms_loading)).appendJumpingDots().build();
            AnimationUtil.animateShow(statusView);

            Logger.info(TAG, "start install GMS");

            // The first runnable runs when the install finishes and the second when it is
            // cancelled. UI changes in the first go through handler, so they run on the main
            // thread whichever thread calls it.
            PluginAppHelper.installGms(this, new Runnable() {

                @Override
                public void run() {
                    long costTimeMillis = System.currentTimeMillis() - startTimeMillis;
                    Logger.info(TAG, "finish install GMS, cost %d ms", costTimeMillis);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            gmsTextAnimator.stopJumping();
                            AnimationUtil.animateHide(statusView);
                        }
                    });

                    // The ad and launch sequence starts only after GMS is ready, as in the branch
                    // where it is already installed.
                    loadAdThenLaunch();
                }
            }, new Runnable() {

                @Override
                public void run() {
                    Logger.info(TAG, "GMS installation is canceled");
                    finish();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.info(TAG, "onResume");
        EventTracker.INSTANCE.onScreen(EventTracker.Screen.LOADING);
    }

    /**
     * Pending worker tasks are removed so the target is not launched after this screen is gone. A
     * task that is already running is not interrupted; the worker thread ends after it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info(TAG, "onDestroy");

        ActivityManagerHelper.INSTANCE.unregisterListener(processListener);
        PluginAppHelper.cancelInstallGms();
        stopAllAnimations();
        workerHandler.removeCallbacks(launchTargetRunnable);
        workerHandler.removeCallbacks(startProcessRunnable);
        workerHandler.getLooper().quitSafely();

        // The receiver is removed last, after the worker tasks are cleared.
        unregisterReceiver(crashReceiver);
    }

    /**
     * Swaps the pre-loading spinner for the configured loading view and its jumping-dots text. It
     * may be called from ad callbacks on any thread.
     */
    private void showLoadingAnimation() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "startLoadingAnimation");
                // The visibility check makes the stop-and-hide happen only once across repeated
                // calls.
                if (preLoadingView.getVisibility() == View.VISIBLE) {
                    preLoadingView.stopAnimation();
                    preLoadingView.setVisibility(View.GONE);
                }

                // The renderer and text animator are built and attached only on the first call;
                // later calls just make the views visible again.
                if (loadingRenderer == null) {
                    loadingRenderer = new LoadingRenderer.Builder(LoadingActivity.this)
                            .build();
                    loadingRenderer.a(0);
                    loadingRenderer.a(0.99f);
                    loadingRenderer.a(10000L);
                    loadingRenderer.c(0.0f);
                    loadingView.setLoadingRenderer(loadingRenderer);

                    textAnimator = JumpingBeans
                            .with(loadingTextView)
                            .appendJumpingDots()
                            .build();
                }

                loadingView.setVisibility(View.VISIBLE);
                loadingTextView.setVisibility(View.VISIBLE);
            }
        };

        // Runs inline on the main thread; from any other thread it is posted, because views must
        // be touched on the UI thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    private void stopAllAnimations() {
        // Always posted, even from the main thread, so it runs after the current message. When
        // called from onDestroy, it runs after onDestroy returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "stopAllAnimation");
                if (preLoadingView.getVisibility() == View.VISIBLE) {
                    preLoadingView.stopAnimation();
                    preLoadingView.setVisibility(View.GONE);
                }
                if (textAnimator != null) {
                    textAnimator.stopJumping();
                }
                // Each animator is checked for null because only one of the GMS or loading paths
                // may have created it.
                if (gmsTextAnimator != null) {
                    gmsTextAnimator.stopJumping();
                }
                if (statusView.getVisibility() == View.VISIBLE) {
                    AnimationUtil.animateHide(statusView);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Backing out drops queued worker tasks so the target is not launched after the user
        // leaves. A task already running still finishes.
        workerHandler.removeCallbacks(launchTargetRunnable);
        workerHandler.removeCallbacks(startProcessRunnable);
        super.onBackPressed();
    }

    private void loadAdThenLaunch() {
        // Posted before the ad loads, so it is queued ahead of launchTargetRunnable, which is
        // posted only from the failed or closed callbacks.
        workerHandler.post(startProcessRunnable);
        AdManager.INSTANCE.loadInterstitial(this, new AdManager.InterstitialAdCallback() {

            @Override
            public void onInterstitialLoaded() {
                Logger.info(TAG, "onAdLoaded");
                // A loaded ad only stops the animations; the launch waits until the ad is closed.
                stopAllAnimations();
            }

            @Override
            public void onInterstitialFailed() {
                Logger.info(TAG, "onAdFailedToLoad");
                // Without an ad, the loading animation is shown and the launch is queued at once,
                // behind startProcessRunnable.
                showLoadingAnimation();
                workerHandler.post(launchTargetRunnable);
            }

            @Override
            public void onInterstitialClosed() {
                Logger.info(TAG, "onAdClose");
                showLoadingAnimation();
                workerHandler.post(launchTargetRunnable);
            }
        });
    }
}
