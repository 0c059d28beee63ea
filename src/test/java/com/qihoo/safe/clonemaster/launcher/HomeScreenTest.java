/*
 * Drives the home screen and the screens it opens with Robolectric, against clones installed into
 * the engine. The tests check what each tap, long press, menu item and dialog starts or changes.
 * They then check the rules behind them: grid order surviving a restart, event-bus registration
 * ending with the activity, the shortcut launch source, the pattern lock and the label fallback.
 * setUp fetches the application and its shadow package manager and turns off first-run
 * recommendations. addClone registers a fake app and installs it through ContextHolder, and
 * startMain builds MainActivity and waits until the grid shows every installed clone. Background
 * work is awaited by polling in waitUntil.
 */
package com.qihoo.safe.clonemaster.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;

import com.qihoo.safe.clonemaster.analytics.EventTracker;
import com.qihoo.safe.clonemaster.appchooser.App;
import com.qihoo.safe.clonemaster.appchooser.AppListFragment;
import com.qihoo.safe.clonemaster.core.CoreConfig;
import com.qihoo.safe.clonemaster.core.common.PluginManager;
import com.qihoo.safe.clonemaster.customize.CustomizeActivity;
import com.qihoo.safe.clonemaster.engineering.FeedbackActivity;
import com.qihoo.safe.clonemaster.engineering.GestureLoginActivity;
import com.qihoo.safe.clonemaster.engineering.Install64BitActivity;
import com.qihoo.safe.clonemaster.engineering.ListPackagesActivity;
import com.qihoo.safe.clonemaster.engineering.SettingsActivity;
import com.qihoo.safe.clonemaster.recommend.RecommendActivity;
import com.qihoo.safe.clonemaster.util.SecurityStore;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import java.io.OutputStream;
import java.util.Arrays;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.LoadingActivity;
import com.qihoo.safe.clonemaster.MainActivity;
import com.qihoo.safe.clonemaster.core.core.PluginExtras;
import com.qihoo.safe.clonemaster.core.runtime.ContextHolder;
import com.qihoo.safe.clonemaster.installer.AppInstallerActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The home screen as the app starts it: the grid of clones, its menus and the screens they open.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Both fields are set again in setUp for every test; packages is the shadow package manager
     * that addClone writes fake apps into.
     */
    private Application app;
    private ShadowPackageManager packages;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        packages = shadowOf(app.getPackageManager());
        // no first-run recommendations unless a test asks for them
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_launch", false).commit();
    }

    // ---- jobs ----

    @Test
    public void gridShowsClonesAndOpensThem() throws Exception {
        addClone("com.example.chat", "Chat");
        addClone("com.example.mail", "Mail");
        MainActivity activity = startMain();
        final LauncherGridAdapter adapter = grid(activity);

        // The adapter counts only clones, 2 here, even though the shown rows also include the
        // add-app cell.
        assertEquals(2, adapter.getAppCount());
        List<String> labels = shownLabels(activity);
        assertTrue(labels.toString(), labels.contains("Chat") && labels.contains("Mail"));
        assertTrue(labels.contains(app.getString(R.string.action_add_app)));

        // Tapping a clone goes through LoadingActivity with the package extra rather than starting
        // the clone directly.
        cell(activity, "Chat").performClick();
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("com.example.chat", launch.getStringExtra(PluginExtras.EXTRA_PACKAGE));

        // The add-app cell opens the installer screen.
        cell(activity, app.getString(R.string.action_add_app)).performClick();
        assertEquals(AppInstallerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reorderModeLeavesOnBack() throws Exception {
        addClone("com.example.chat", "Chat");
        MainActivity activity = startMain();

        // Reorder mode takes the first back press for itself; only the second one finishes the
        // activity.
        shadowOf(activity).clickMenuItem(R.id.action_reorder);
        activity.onBackPressed();
        assertFalse("back leaves reorder mode first", activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reorderWithNoCloneShowsTheToast() throws Exception {
        MainActivity activity = startMain();

        // With no clone to move, the item shows a toast and does not enter reorder mode, so a
        // single back press finishes home.
        shadowOf(activity).clickMenuItem(R.id.action_reorder);
        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(com.facebook.ads.R.id.text);
        assertEquals(app.getString(R.string.message_no_app_to_move), toast.getText().toString());
        activity.onBackPressed();
        assertTrue("not in reorder mode", activity.isFinishing());
    }

    @Test
    public void longPressCustomizeRenamesTheClone() throws Exception {
        addClone("com.example.chat", "Chat");
        MainActivity activity = startMain();

        // customize long-presses the cell and returns the dialog of the fragment tagged customize;
        // the positive button saves the typed label.
        AlertDialog dialog = customize(activity, "Chat");
        ((EditText) dialog.findViewById(R.id.label)).setText("Work chat");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lays the window out again so the grid's child views carry the new label before cell
        // searches them.
        layout(activity);

        assertEquals("Work chat", PluginManager.getInstance(app).getLabel("com.example.chat", "Chat"));
        assertNotNull(cell(activity, "Work chat"));
    }

    @Test
    public void longPressUninstallRemovesTheClone() throws Exception {
        addClone("com.example.chat", "Chat");
        addClone("com.example.mail", "Mail");
        final MainActivity activity = startMain();

        // Uninstall completes in the background, so the test polls until the grid drops from two
        // apps to one before checking the engine and the removal broadcast.
        longPressItem(activity, "Chat", R.id.action_uninstall_app);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return grid(activity).getAppCount() == 1;
            }
        });

        assertFalse(ContextHolder.getInstance().isInstalled("com.example.chat"));
        // The removal broadcast names the shortcut being removed through its inner launch intent,
        // identified by the package extra.
        Intent removed = shortcutBroadcast(ACTION_UNINSTALL_SHORTCUT).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("com.example.chat", removed.getStringExtra(PluginExtras.EXTRA_PACKAGE));
    }

    @Test
    public void firstCloneShowsTheLaunchHint() throws Exception {
        // With no clone installed the launch hint is hidden; installing the first clone while home
        // is open must show it and clear the first_install preference.
        MainActivity activity = startMain();
        View hint = activity.findViewById(R.id.launch_instruction);
        assertEquals(View.GONE, hint.getVisibility());

        addClone("com.example.chat", "Chat");
        // waitForGrid waits until the grid holds the new clone; idling then runs anything still
        // queued on the main looper before the hint is checked.
        waitForGrid(activity);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, hint.getVisibility());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("first_install", true));
    }

    @Test
    public void bannerPagesOpenTheirScreensUnlessDisabled() throws Exception {
        MainActivity activity = startMain();
        Banner banner = (Banner) activity.findViewById(R.id.banner);
        assertEquals(View.VISIBLE, banner.getVisibility());

        List<String> opened = new ArrayList<>();
        // Only tutorial pages are clicked, and each click must start one screen, recorded in page
        // order.
        for (int i = 0; i < banner.getAdapter().getCount(); i++) {
            Object page = banner.getAdapter().instantiateItem(banner, i);
            if (page instanceof BannerTutorialView) {
                ((View) page).performClick();
                opened.add(shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            }
        }
        assertEquals(Arrays.asList(AppInstallerActivity.class.getName(), CustomizeActivity.class.getName(),
                SettingsActivity.class.getName()), opened);

        // With news_banner_disabled set, a freshly started home must hide the banner.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("news_banner_disabled", true).commit();
        MainActivity again = startMain();
        assertEquals(View.GONE, again.findViewById(R.id.banner).getVisibility());
    }

    @Test
    public void menuItemsOpenWhatTheyName() throws Exception {
        MainActivity activity = startMain();
        // items and screens are parallel arrays: clicking items[i] must be handled and must start
        // screens[i].
        int[] items = {R.id.action_customize, R.id.action_settings, R.id.action_64bit, R.id.action_feedback,
                R.id.action_show_packages};
        Class<?>[] screens = {CustomizeActivity.class, SettingsActivity.class, Install64BitActivity.class,
                FeedbackActivity.class, ListPackagesActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // Guide and rate-us open dialog fragments tagged guide and rate instead of activities;
        // idling lets the fragment transactions commit so their dialogs exist.
        shadowOf(activity).clickMenuItem(R.id.action_guide);
        shadowOf(activity).clickMenuItem(R.id.action_rate_us);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("guide")).getDialog().isShowing());
        assertTrue(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("rate")).getDialog().isShowing());

        Dialog guide = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("guide")).getDialog();
        // The second video entry in the guide must start a view of this URI.
        guide.findViewById(R.id.video_2).performClick();
        assertEquals("vnd.youtube://vyJZ_Me2ab0", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void install64BitScreenOffersTheCompanion() throws Exception {
        // Built on its own rather than from home; the install button must open the store page for
        // the package CoreConfig names.
        Install64BitActivity activity = Robolectric.buildActivity(Install64BitActivity.class).setup().get();
        assertEquals(app.getString(R.string.message_64bit_install),
                ((TextView) activity.findViewById(R.id.message)).getText().toString());

        activity.findViewById(R.id.install).performClick();
        assertEquals("market://details?id=" + CoreConfig.getBit64PackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void ratingGoesToTheStoreOnlyWithFiveStars() throws Exception {
        MainActivity activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.action_rate_us);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("rate")).getDialog();
        RatingBar stars = (RatingBar) dialog.findViewById(R.id.rating);

        // A touch-up after setting the rating makes the dialog act on it: 3 stars opens
        // FeedbackActivity, while 5 stars opens the store page for this app's own package.
        stars.setRating(3f);
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(FeedbackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        stars.setRating(5f);
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void customizeScreenListsClonesAndOpensTheEditor() throws Exception {
        addClone("com.example.chat", "Chat");
        // The custom label is set before the screen is built, so the row must show it rather than
        // the app's own label.
        PluginManager.getInstance(app).setCustomLabel("com.example.chat", "Work chat");
        final CustomizeActivity activity = Robolectric.buildActivity(CustomizeActivity.class).setup().get();
        final RecyclerView list = ((AppListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.customizeFragment)).getRecyclerView();
        // The list fills asynchronously, so the test waits for its single row, then lays the
        // window out so getChildAt(0) is a bound view.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == 1;
            }
        });
        layout(activity);

        View row = list.getChildAt(0);
        assertEquals("Work chat", ((TextView) row.findViewById(R.id.label)).getText().toString());
        // Tapping the row opens the editor as a fragment tagged customize, once the looper has
        // committed it.
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("customize"));
    }

    @Test
    public void feedbackSendsTheUsersText() throws Exception {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.feedback)).setText("Clones start slowly");
        activity.findViewById(R.id.send).performClick();

        // The send button starts a chooser that wraps an ACTION_SEND intent; its text only has to
        // begin with what the user typed, and the screen then finishes.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Clones start slowly"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listPackagesShowsTheClones() throws Exception {
        addClone("com.example.chat", "Chat");
        ListPackagesActivity activity = Robolectric.buildActivity(ListPackagesActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        // One clone gives one row, and the row's text starts with the package name.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("com.example.chat"));
    }

    @Test
    public void patternLockGuardsHomeUntilThePatternMatches() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchCompat lockSwitch = (SwitchCompat) settings.findViewById(R.id.pattern_lock);
        // Turning the switch on asks for a pattern through startActivityForResult; the setter
        // screen is built from that very intent and given dots 1, 2, 3 and 6.
        lockSwitch.performClick();
        ShadowActivity.IntentForResult set = shadowOf(settings).getNextStartedActivityForResult();
        GestureLoginActivity setter = Robolectric.buildActivity(GestureLoginActivity.class, set.intent).setup().get();
        enterPattern(setter, 1, 2, 3, 6);
        assertEquals(Activity.RESULT_OK, shadowOf(setter).getResultCode());
        // The switch ends up checked only once RESULT_OK is delivered back to settings.
        shadowOf(settings).receiveResult(set.intent, Activity.RESULT_OK, null);
        assertTrue(lockSwitch.isChecked());

        // With a lock stored, home at once asks for the pattern with request code 1; entering the
        // same dots finishes the login screen with RESULT_OK.
        MainActivity activity = startMain();
        ShadowActivity.IntentForResult lock = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GestureLoginActivity.class.getName(), lock.intent.getComponent().getClassName());
        assertEquals(1, lock.requestCode);

        GestureLoginActivity login = Robolectric.buildActivity(GestureLoginActivity.class, lock.intent).setup().get();
        enterPattern(login, 1, 2, 3, 6);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void recommendationsOnFirstRunCloseHomeWhenDeclined() throws Exception {
        // Overrides setUp so this test gets the first-run flow; the recommendation screen is not
        // started synchronously, so the test polls the started-activity queue for it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_launch", true).commit();
        final MainActivity activity = startMain();
        final Intent[] started = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertEquals(RecommendActivity.class.getName(), started[0].getComponent().getClassName());

        // Delivering a cancelled result from the recommendation screen must finish home.
        shadowOf(activity).receiveResult(started[0], Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    // ---- rules ----

    @Test
    public void orderIsKeptAcrossRestarts() throws Exception {
        addClone("com.example.a", "A");
        addClone("com.example.b", "B");
        addClone("com.example.c", "C");
        MainActivity activity = startMain();
        LauncherGridAdapter adapter = grid(activity);
        List<String> before = packagesOf(adapter);

        // moveItem(0, 2) takes the first app to the end: a before order of [x, y, z] becomes [y,
        // z, x].
        adapter.moveItem(0, 2);
        List<String> moved = packagesOf(adapter);
        assertEquals(Arrays.asList(before.get(1), before.get(2), before.get(0)), moved);

        // A second, freshly built home must read back the moved order, so the order has to be
        // stored outside the adapter.
        assertEquals(moved, packagesOf(grid(startMain())));
    }

    @Test
    public void closedHomeLeavesTheEventBus() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        LauncherGridAdapter adapter = grid(home.get());
        // The grid adapter is registered on the default EventBus while home is alive and must be
        // unregistered once the activity is destroyed.
        assertTrue(EventBus.getDefault().isRegistered(adapter));

        home.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(adapter));
    }

    @Test
    public void shortcutIntentCarriesTheShortcutSource() throws Exception {
        addClone("com.example.chat", "Chat");
        MainActivity activity = startMain();

        // The create-shortcut item sends the install-shortcut broadcast; its inner intent must
        // open LoadingActivity and carry a launched-from label that maps back to
        // LaunchSource.Shortcut.
        longPressItem(activity, "Chat", R.id.action_create_shortcut);

        Intent install = shortcutBroadcast(ACTION_INSTALL_SHORTCUT);
        assertEquals("Chat", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent opens = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(LoadingActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(EventTracker.LaunchSource.Shortcut,
                EventTracker.LaunchSource.fromLabel(opens.getStringExtra(PluginExtras.LAUNCHED_FROM)));
    }

    @Test
    public void wrongPatternKeepsTheLock() throws Exception {
        // Writes the stored pattern directly, so the login screen has a pattern to match without
        // going through settings.
        storePattern("1236");
        GestureLoginActivity login = Robolectric.buildActivity(GestureLoginActivity.class).setup().get();

        // A wrong sequence 1-2-3-4 and a back press both leave the screen open; only 1-2-3-6,
        // which spells the stored "1236", finishes it.
        enterPattern(login, 1, 2, 3, 4);
        assertFalse(login.isFinishing());
        login.onBackPressed();
        assertFalse(login.isFinishing());
        enterPattern(login, 1, 2, 3, 6);
        assertTrue(login.isFinishing());
    }

    @Test
    public void restoredLabelFallsBackToTheAppsOwn() throws Exception {
        addClone("com.example.chat", "Chat");
        PluginManager.getInstance(app).setCustomLabel("com.example.chat", "Work chat");
        MainActivity activity = startMain();

        // The neutral button of the customize dialog drops the custom label, so both the engine
        // and the grid go back to "Chat".
        customize(activity, "Work chat").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        layout(activity);

        assertEquals("Chat", PluginManager.getInstance(app).getLabel("com.example.chat", "Chat"));
        assertNotNull(cell(activity, "Chat"));
    }

    // ---- helpers ----

    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    /**
     * Launcher broadcast actions for adding and removing home-screen shortcuts; shortcutBroadcast
     * looks for broadcasts by these.
     */
    private static final String ACTION_UNINSTALL_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";

    /**
     * The long press must be handled or the assertion fails; the chosen item is then handed
     * straight to the click listener of the latest popup menu, and idling runs what it posted.
     */
    private void longPressItem(MainActivity activity, String label, int item) {
        assertTrue(cell(activity, label).performLongClick());
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog customize(MainActivity activity, String label) {
        longPressItem(activity, label, R.id.action_customize);
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("customize")).getDialog();
    }

    /**
     * Returns the first broadcast the application shadow recorded with this action, and fails the
     * test when there is none.
     */
    private Intent shortcutBroadcast(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("no broadcast " + action);
    }

    /**
     * Stores the pattern's UTF-8 bytes in the SecurityStore stream named SecurityQuestion; the
     * digits passed to enterPattern must spell the same string to unlock.
     */
    private void storePattern(String pattern) throws Exception {
        OutputStream out = SecurityStore.getInstance(app).createStream("SecurityQuestion");
        out.write(pattern.getBytes("UTF-8"));
        out.close();
    }

    /**
     * Dots are numbered from 1 and map to child dot - 1 of the pattern grid, so dot 1 is child 0;
     * OK is clicked once after all dots.
     */
    private void enterPattern(Activity activity, int... dots) {
        ViewGroup grid = (ViewGroup) activity.findViewById(R.id.pattern);
        for (int dot : dots) {
            grid.getChildAt(dot - 1).performClick();
        }
        activity.findViewById(R.id.ok).performClick();
    }

    /**
     * Collects package names in the adapter's current order, reading each entry as an App.
     */
    private List<String> packagesOf(LauncherGridAdapter adapter) {
        List<String> pkgs = new ArrayList<>();
        for (Object app : adapter.getApps()) {
            pkgs.add(((App) app).info.packageName);
        }
        return pkgs;
    }


    /** A device app, cloned through the engine. */
    private void addClone(final String pkg, String label) throws Exception {
        // Registers pkg with the shadow package manager as an app with an empty APK file and one
        // activity pkg.Main, reachable as its launcher entry. It then installs the app into the
        // engine and polls until ContextHolder reports it installed.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        File apk = new File(app.getFilesDir(), pkg + ".apk");
        // createNewFile leaves an existing file untouched, so adding the same package twice reuses
        // the file.
        apk.createNewFile();
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        ActivityInfo main = new ActivityInfo();
        main.packageName = pkg;
        main.name = pkg + ".Main";
        main.applicationInfo = info.applicationInfo;
        info.activities = new ActivityInfo[]{main};
        packages.installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = main;
        // A MAIN/LAUNCHER resolve entry limited to this package, so a launcher query for pkg finds
        // pkg.Main.
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(pkg), launcher);

        ContextHolder.getInstance().installPackage(apk.getPath(), 0, null);
        // The install is not complete when the call returns, hence the polling on isInstalled.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ContextHolder.getInstance().isInstalled(pkg);
            }
        });
    }

    private MainActivity startMain() throws Exception {
        return waitForGrid(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /**
     * Ready only once the adapter's app count equals the engine's installed count, so a grid
     * holding some of the clones keeps waiting; the layout then creates the child views that cell
     * and shownLabels walk.
     */
    private MainActivity waitForGrid(final MainActivity activity) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return grid(activity).getAppCount() == ContextHolder.getInstance().getInstalledAppCount();
            }
        });
        layout(activity);
        return activity;
    }

    private LauncherGridAdapter grid(MainActivity activity) {
        LauncherGridFragment fragment = (LauncherGridFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.gridFragment);
        return (LauncherGridAdapter) fragment.getAdapter();
    }

    private RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.list);
    }

    /**
     * Measures and lays out the whole window at exactly 720 by 2400 pixels so the lists create
     * child views for their items, then runs the queued main-looper work.
     */
    private void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 2400);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads only the children that are currently attached, so rows that did not fit on screen are
     * not counted.
     */
    private List<String> shownLabels(MainActivity activity) {
        List<String> labels = new ArrayList<>();
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = (TextView) list.getChildAt(i).findViewById(R.id.label);
            labels.add(String.valueOf(label.getText()));
        }
        return labels;
    }

    /**
     * Matches a cell by exact label text; on failure the message lists the labels that were shown.
     */
    private View cell(MainActivity activity, String label) {
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (label.equals(String.valueOf(((TextView) child.findViewById(R.id.label)).getText()))) {
                return child;
            }
        }
        throw new AssertionError("no cell " + label + " in " + shownLabels(activity));
    }

    /**
     * At most 500 rounds: each advances the main looper by 10 ms, checks the condition, then
     * sleeps 2 ms so background threads can progress, which adds up to 5 s of looper time and 1 s
     * of real sleep before timing out.
     */
    private void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            Thread.sleep(2);
        }
        throw new AssertionError("timed out");
    }
}
