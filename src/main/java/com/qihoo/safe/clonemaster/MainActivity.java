/*
 * Hosts the launcher screen of cloned apps: it wires the app bar, banner and grid, builds the
 * options menu, and sends a tapped clone either straight to PluginAppHelper.launchApplication or,
 * on a 64-bit device whose clone needs 64-bit support that is missing or outdated, to an install
 * dialog. The static gestureLoginPending flag links checkSecurityQuestion, which runs in onCreate
 * and on user-present, to onResume, which then opens the gesture login screen. onResume also
 * refreshes packages and the 64-bit menu item. It then posts the recommend-or-lock-screen check to
 * the per-instance background handler. onActivityResult handles the replies for request codes 1
 * and 500.
 */
package com.qihoo.safe.clonemaster;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorbevel.ads.Loader2;
import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.ads.AdManager;
import com.qihoo.safe.clonemaster.ads.LockscreenPrompter;
import com.qihoo.safe.clonemaster.analytics.EventTracker;
import com.qihoo.safe.clonemaster.appchooser.App;
import com.qihoo.safe.clonemaster.core.CoreConfig;
import com.qihoo.safe.clonemaster.core.common.Bit64Support;
import com.qihoo.safe.clonemaster.core.util.Logger;
import com.qihoo.safe.clonemaster.core.common.PluginManager;
import com.qihoo.safe.clonemaster.core.common.PluginManager.PluginInfo;
import com.qihoo.safe.clonemaster.core.runtime.ContextHolder;
import com.qihoo.safe.clonemaster.core.runtime.Install64Status;
import com.qihoo.safe.clonemaster.customize.CustomizeActivity;
import com.qihoo.safe.clonemaster.engineering.FeedbackActivity;
import com.qihoo.safe.clonemaster.engineering.GestureLoginActivity;
import com.qihoo.safe.clonemaster.engineering.Install64BitActivity;
import com.qihoo.safe.clonemaster.engineering.ListPackagesActivity;
import com.qihoo.safe.clonemaster.engineering.SettingsActivity;
import com.qihoo.safe.clonemaster.guide.GuideDialogFragment;
import com.qihoo.safe.clonemaster.installer.AppInstallerActivity;
import com.qihoo.safe.clonemaster.installer.Install64BitDialogFragment;
import com.qihoo.safe.clonemaster.launcher.Banner;
import com.qihoo.safe.clonemaster.launcher.BannerPagerAdapter;
import com.qihoo.safe.clonemaster.launcher.LauncherGridAdapter;
import com.qihoo.safe.clonemaster.launcher.LauncherGridFragment;
import com.qihoo.safe.clonemaster.news.News;
import com.qihoo.safe.clonemaster.news.NewsPrefs;
import com.qihoo.safe.clonemaster.rating.RatingDialogFragment;
import com.qihoo.safe.clonemaster.recommend.RecommendActivity;
import com.qihoo.safe.clonemaster.util.PluginAppHelper;
import com.qihoo.safe.clonemaster.util.ScreenMonitor;
import com.qihoo.safe.clonemaster.util.SecurityStore;
import com.qihoo.safe.common.icon.IconFactory;
import com.qihoo.safe.common.lockscreen.LockscreenManager;

import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends AppCompatActivity
        implements LauncherGridAdapter.LauncherGridCallback {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Set in onCreate and cleared in onDestroy, so callers of getInstance must expect null
     * whenever no activity is alive.
     */
    private static MainActivity instance;
    /**
     * Static, so it is shared across instances. checkSecurityQuestion sets it when a stored
     * security question exists, onResume consumes it, and the reply to request 1 clears it again.
     */
    private static boolean gestureLoginPending = false;

    ScreenMonitor screenMonitor;

    @BindView(R.id.app_bar_layout)
    AppBarLayout mAppBarLayout;
    @BindView(R.id.launch_instruction)
    View mLaunchInstruction;

    LauncherGridFragment launcherGrid;
    @BindView(R.id.banner)
    Banner mBanner;

    MenuItem bit64MenuItem;
    private RatingDialogFragment ratingDialog;
    private GuideDialogFragment guideDialog;

    /**
     * Bound to the background thread's looper. Runnables posted here run off the main thread.
     */
    private Handler handler;
    private Loader2 adController;

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Each instance starts its own HandlerThread, and the work posted from onResume runs there
     * rather than on the main thread. lockScreenAdPending starts true, so the lock-screen prompt
     * is considered once per instance. onDestroy quits the thread.
     */
    public MainActivity() {
        final HandlerThread t = new HandlerThread(TAG);
        t.start();
        handler = new Handler(t.getLooper());
        lockScreenAdPending = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate");
        // Published before any view setup, so getInstance returns this activity while the rest of
        // onCreate is still running.
        instance = this;

        AdManager.INSTANCE.onAppStarted();
        setContentView(R.layout.activity_main);
        // Must follow setContentView: the binder looks up the three annotated views in the
        // inflated layout and fails if one is absent.
        ButterKnife.bind(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The grid fragment is declared in the layout, so it exists only after setContentView.
        // It loads the clones once PluginManager tells it that they are ready.
        launcherGrid = (LauncherGridFragment) getSupportFragmentManager().findFragmentById(R.id.gridFragment);

        screenMonitor = new ScreenMonitor(this);
        screenMonitor.setListener(new ScreenMonitor.ScreenStateListener() {
            @Override
            public void onScreenOn() {
                Logger.debug(TAG, "screen on");
            }

            @Override
            public void onScreenOff() {
                Logger.debug(TAG, "screen off");
            }

            @Override
            public void onUserPresent() {
                Logger.debug(TAG, "user present");
                // Rechecking on unlock sets the flag again, so the next onResume asks for the
                // pattern once more.
                checkSecurityQuestion();
            }
        });
        // Initial check, so the first onResume already knows whether a gesture login is required.
        checkSecurityQuestion();

        initBanner();

        // Records the app bar's collapse offset, which showLaunchInstruction later uses to
        // position its hint.
        offsetListener = new OffsetChangedListener();
        mAppBarLayout.addOnOffsetChangedListener(offsetListener);
    }

    private void initBanner() {
        // A disabled banner is only hidden and gets no adapter, yet onResume and onPause still
        // call resume and pause on it.
        if (NewsPrefs.isBannerDisabled(getApplicationContext())) {
            mBanner.setVisibility(View.GONE);
        } else {
            mBanner.setAdapter(new BannerPagerAdapter(this));
            mBanner.setAutoSlide(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy");
        instance = null;
        // Releases the screen listener so its callbacks, which call checkSecurityQuestion, stop
        // after this activity is gone.
        if (screenMonitor != null) {
            screenMonitor.release();
        }
        if (offsetListener != null) {
            mAppBarLayout.removeOnOffsetChangedListener(offsetListener);
        }
        // quitSafely delivers messages that are already due and drops later ones, so a runnable
        // posted by the last onResume may still run.
        handler.getLooper().quitSafely();
        NewsPrefs.clear(getApplicationContext());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        MenuItem versionItem = menu.findItem(R.id.action_version);
        // The version item only displays text; selecting it does nothing in onOptionsItemSelected.
        versionItem.setTitle(getString(R.string.action_version, "1.0.0.0750") + " (v32)");

        MenuItem listPackagesItem = menu.findItem(R.id.action_show_packages);
        // The package list entry appears only when the host is debuggable.
        listPackagesItem.setVisible(CoreConfig.isHostDebuggable());

        // install 64 bit
        bit64MenuItem = menu.findItem(R.id.action_64bit);
        // updateBit64MenuItem does nothing while bit64MenuItem is null, so an onResume that runs
        // before the menu exists has no effect; this call applies the state once the item exists.
        updateBit64MenuItem(this);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Context context = getApplicationContext();
        // Icons are rebuilt from string glyphs and theme colours each time the menu is prepared.
        menu.findItem(R.id.action_customize).setIcon(IconFactory.createIcon(context, R.string.ic_edit, ContextCompat.getColor(getApplicationContext(), R.color.menu_item_color_customize)));
        menu.findItem(R.id.action_settings).setIcon(IconFactory.createIcon(context, R.string.ic_set, ContextCompat.getColor(getApplicationContext(), R.color.menu_item_color_settings)));
        menu.findItem(R.id.action_64bit).setIcon(IconFactory.createIcon(context, R.string.ic_bit, ContextCompat.getColor(getApplicationContext(), R.color.menu_item_color_64bit)));
        menu.findItem(R.id.action_guide).setIcon(IconFactory.createIcon(context, R.string.ic_teaching_guide, ContextCompat.getColor(getApplicationContext(), R.color.menu_item_color_teaching_guide)));
        menu.findItem(R.id.action_feedback).setIcon(IconFactory.createIcon(context, R.string.ic_feedback, ContextCompat.getColor(getApplicationContext(), R.color.menu_item_color_feedback)));
        menu.findItem(R.id.action_rate_us).setIcon(IconFactory.createIcon(context, R.string.ic_thumb_up, ContextCompat.getColor(getApplicationContext(), R.color.menu_item_color_rate_us)));
        menu.findItem(R.id.action_version).setIcon(IconFactory.createIcon(context, R.string.ic_version, ContextCompat.getColor(getApplicationContext(), R.color.menu_item_color_version)));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every id handled here returns true, including the inert version item; other ids go to
        // the superclass.
        boolean result = true;
        switch (id) {
            case R.id.action_customize:
                openCustomize();
                break;
            case R.id.action_settings:
                openSettings();
                break;
            case R.id.action_64bit:
                openInstall64Bit();
                break;
            case R.id.action_guide:
                showGuideDialog();
                break;
            case R.id.action_feedback:
                openFeedback();
                break;
            case R.id.action_rate_us:
                showRatingDialog();
                break;
            case R.id.action_version:
                break;
            case R.id.action_show_packages:
                openPackageList();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void openCustomize() {
        Intent intent = new Intent(this, CustomizeActivity.class);
        startActivity(intent);
    }

    private void showRatingDialog() {
        // Dismissing the previous dialog first keeps at most one rating dialog. The
        // AllowingStateLoss form does not throw after state has been saved.
        if (ratingDialog != null) {
            ratingDialog.dismissAllowingStateLoss();
            ratingDialog = null;
        }
        ratingDialog = new RatingDialogFragment();
        ratingDialog.show(getSupportFragmentManager(), "rate");
    }

    private void showGuideDialog() {
        if (guideDialog != null) {
            guideDialog.dismissAllowingStateLoss();
            guideDialog = null;
        }
        guideDialog = new GuideDialogFragment();
        guideDialog.show(getSupportFragmentManager(), "guide");
    }

    private void openInstall64Bit() {
        Intent intent = new Intent(this, Install64BitActivity.class);
        // These flags bring an existing Install64BitActivity to the front instead of stacking a
        // new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    private void openPackageList() {
        Intent intent = new Intent(this, ListPackagesActivity.class);
        startActivity(intent);
    }

    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    private void openFeedback() {
        Intent intent = new Intent(this, FeedbackActivity.class);
        startActivity(intent);
    }

    @Override
    public void onAddAppClick() {
        openAppInstaller();
    }

    @Override
    public void onAppWallClick() {
    }

    @Override
    public void onNewsToggled(boolean enabled) {
    }

    OffsetChangedListener offsetListener;
    private boolean lockScreenAdPending;

    private class OffsetChangedListener implements AppBarLayout.OnOffsetChangedListener {

        private int verticalOffset = 0;

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            this.verticalOffset = verticalOffset;
        }

        private int getVerticalOffset() {
            return verticalOffset;
        }
    }

    @Override
    public void onAppClick(final App app) {
        // A tap hides the launch hint even when the package turns out to have no plugin info and
        // nothing launches.
        hideLaunchInstruction();
        final String pkg = app.info.packageName;
        PluginInfo pluginInfo = PluginManager.getInstance(this).getPluginInfo(pkg);
        if (null == pluginInfo) {
            Logger.error(TAG, "invalid plugin package %s", pkg);
            return;
        }

        final boolean isDeviceSupport64Bit = Bit64Support.isDeviceSupported();
        Logger.debug(TAG, "onAppClick: %s, bit64Only=%b, requestPlayGames=%b, isDeviceSupport64Bit=%b", pkg, pluginInfo.bit64Only, pluginInfo.requestPlayGames, isDeviceSupport64Bit);
        if (isDeviceSupport64Bit) {
            // The dialog label defaults to the tapped app. It is replaced only in the GMS case
            // below.
            String need64BitApp = app.label.toString();
            boolean need64Bit = pluginInfo.bit64Only;
            // Example: an app with bit64Only=false and requestPlayGames=true, with a 64-bit-only
            // Play Games clone, ends with need64Bit=true. Without 64-bit support installed, the
            // dialog then shows the app's own label.
            if (pluginInfo.bit64Only || pluginInfo.requestPlayGames) {
                // a 64-bit-only app needs 64 bits, and so does one whose cloned Play Games does
                PluginInfo playGamesInfo = PluginManager.getInstance(this).getPluginInfo("com.google.android.play.games");
                // If Play Games is not cloned, the app's own bitness decides.
                if (playGamesInfo != null) {
                    need64Bit = need64Bit || playGamesInfo.bit64Only;
                    Logger.debug(TAG, "play games is %s bits", playGamesInfo.bit64Only ? "64" : "32");
                }
            } else {
                // check if gms is 64bit
                if (!PluginAppHelper.checkGmsSupported()) {
                    final PluginInfo gmsInfo = PluginManager.getInstance(this).getPluginInfo("com.google.android.gms");
                    if (gmsInfo != null && gmsInfo.bit64Only) {
                        need64BitApp = ContextHolder.getInstance().getApplicationInfo("com.google.android.gms", 0)
                                .loadLabel(getPackageManager()).toString();
                        Logger.debug(TAG, "GMS is %s bits", gmsInfo.bit64Only ? "64" : "32");
                        need64Bit = true;
                    }
                }
            }

            // A missing install and an outdated one show the same dialog. Either case returns, so
            // the app is not launched.
            if (need64Bit) {
                if (!Install64Status.isInstalled()) {
                    Logger.debug(TAG, "show install 64 bit dialog (install)");
                    showInstall64Dialog(need64BitApp);
                    return;
                } else if (Install64Status.needsUpgrade()) {
                    Logger.debug(TAG, "show install 64 bit dialog (upgrade)");
                    showInstall64Dialog(need64BitApp);
                    return;
                }
            }
        }

        // Reached on devices without 64-bit support, when no 64-bit support is needed, or when it
        // is installed and current.
        PluginAppHelper.launchApplication(this, pkg);
    }

    private void showInstall64Dialog(final String label) {
        final Install64BitDialogFragment dialog = new Install64BitDialogFragment();
        Bundle params = new Bundle();
        // The label travels to the dialog as a fragment argument under the key "label".
        params.putString("label", label);
        dialog.setArguments(params);
        dialog.show(getSupportFragmentManager(), "64bit");
    }

    @Override
    public void onNewsClick(News news) {

    }

    protected void openAppInstaller() {
        Intent intent = new Intent(this, AppInstallerActivity.class);
        startActivity(intent);
    }

    private void updateBit64MenuItem(Context context) {
        if (bit64MenuItem != null) {
            boolean is64BitDevice = Bit64Support.isDeviceSupported();
            // Running as the 64-bit package itself hides the item, since offering to install
            // itself makes no sense.
            boolean isSelf = context.getPackageName().equals(CoreConfig.getBit64PackageName());
            if (is64BitDevice && !isSelf) {
                boolean is64BitInstalled = Install64Status.isInstalled();
                if (is64BitInstalled) {
                    // Title reflects install state: installed versus download.
                    bit64MenuItem.setTitle(R.string.action_64bit_intalled);
                } else {
                    bit64MenuItem.setTitle(R.string.action_64bit_download);
                }
                bit64MenuItem.setVisible(true);
                bit64MenuItem.setEnabled(true);
            } else {
                bit64MenuItem.setVisible(false);
                bit64MenuItem.setEnabled(false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (gestureLoginPending) {
            Intent intent = new Intent(getApplicationContext(), GestureLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // The login screen returns under request code 1, and onActivityResult clears the flag
            // again for that code.
            startActivityForResult(intent, 1);
            // Cleared immediately so later resumes do not relaunch the login screen until
            // checkSecurityQuestion sets the flag again.
            gestureLoginPending = false;
        }

        mBanner.resume();

        // Refreshing packages before the menu update lets Install64Status see a 64-bit package
        // that was just installed.
        ContextHolder.getInstance().refreshPackages();
        updateBit64MenuItem(this);
        // Runs on the background thread. The recommend screen takes priority: while it should
        // show, the screen event and the lock-screen prompt are skipped.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Context context = getApplicationContext();
                if (RecommendActivity.shouldShowRecommend(context)) {
                    Logger.debug(TAG, "need show recommend list");
                    Intent intent = new Intent(context, RecommendActivity.class);
                    // Request 500: any result other than RESULT_OK finishes this activity in
                    // onActivityResult.
                    startActivityForResult(intent, 500);
                } else {
                    EventTracker.INSTANCE.onScreen(EventTracker.Screen.MAIN);
                    showLockScreenAd();
                }
            }
        });
    }

    private void showLockScreenAd() {
        if (lockScreenAdPending) {
            // Cleared before the check, so the prompt is considered once per instance even when
            // shouldPromptLockscreen returns false.
            lockScreenAdPending = false;
            if (LockscreenPrompter.shouldPromptLockscreen(getApplicationContext())) {
                LockscreenManager.getInstance().startUserEnablingIfNeed();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the rating dialog is dismissed on pause; the guide dialog stays shown.
        if (ratingDialog != null) {
            ratingDialog.dismiss();
            ratingDialog = null;
        }
        mBanner.pause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(TAG, "onActivityResult: %d, %d, %s", requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                gestureLoginPending = false;
                break;
            case 500:
                // Leaving the recommend screen without RESULT_OK closes the launcher as well.
                if (resultCode != RESULT_OK) {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves grid reorder mode if it is active; only otherwise does it go to the
        // superclass or to adController.
        if (!launcherGrid.exitReorderModeIfActive()) {
            if (adController == null) {
                super.onBackPressed();
            } else {
                adController.load(new Loader2.Request() {});
            }
        }
    }

    public void showLaunchInstruction() {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mLaunchInstruction.getLayoutParams();

        // Example: bar height 200, item height 300, margin 40 and offset -50 give 200 + 300 - 40 -
        // 50 = 410 px. The offset is 0 when the bar is fully expanded and negative while it
        // collapses, so the hint moves up with it.
        int top = mAppBarLayout.getMeasuredHeight() +
                getResources().getDimensionPixelOffset(R.dimen.app_grid_item_height) -
                getResources().getDimensionPixelOffset(R.dimen.launch_instruction_margin_top) +
                offsetListener.getVerticalOffset();
        lp.setMargins(lp.leftMargin, top, lp.rightMargin, lp.bottomMargin);
        // Margins changed in place take effect only after requestLayout.
        mLaunchInstruction.requestLayout();
        mLaunchInstruction.setVisibility(View.VISIBLE);
    }

    public void hideLaunchInstruction() {
        // The visibility check avoids setting GONE on a view that is already hidden.
        if (mLaunchInstruction.getVisibility() == View.VISIBLE) {
            mLaunchInstruction.setVisibility(View.GONE);
        }
    }

    private void checkSecurityQuestion() {
        try {
            // Only whether a stream exists matters. A non-null stream means a question is stored,
            // and the stream is closed at once without being read.
            InputStream isIn = SecurityStore.getInstance(getApplicationContext()).openStream("SecurityQuestion");
            Logger.debug(TAG, "entering pattern lock");
            if (isIn != null) {
                gestureLoginPending = true;
                isIn.close();
            }
        } catch (IOException ex) {
            // On IOException the flag is left unchanged, so a failed read does not trigger the
            // login screen.
            Logger.warn(TAG, "IOException:" + ex);
        }
    }
}
