/*
 * Robolectric tests that drive the add-apps installer screen and the first-run recommendation
 * screen, then check which packages the engine reports as cloned. A test installs fake launchable
 * apps into the shadow package manager with addApp, which records each one in added.
 * loadDeviceApps then broadcasts a package change and polls until AppLoader's app map holds
 * exactly those packages, minus Play services. Activities are opened through startInstaller or
 * shown, and all waiting goes through waitUntil, which alternates main-looper time with real
 * sleeps. The rule tests call PackageFilter, AppInstallerAdapter and DependencyInstallTask
 * directly, without a screen.
 */
package com.qihoo.safe.clonemaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.analytics.EventTracker;
import com.qihoo.safe.clonemaster.appchooser.App;
import com.qihoo.safe.clonemaster.appchooser.packages.AppLoader;
import com.qihoo.safe.clonemaster.appchooser.packages.PackageFilter;
import com.qihoo.safe.clonemaster.core.runtime.ContextHolder;
import com.qihoo.safe.clonemaster.installer.AppInstallerActivity;
import com.qihoo.safe.clonemaster.installer.AppInstallerAdapter;
import com.qihoo.safe.clonemaster.installer.AppInstallerFragment;
import com.qihoo.safe.clonemaster.installer.DependencyInstallTask;
import com.qihoo.safe.clonemaster.recommend.RecommendActivity;
import com.qihoo.safe.clonemaster.recommend.RecommendLists;
import com.qihoo.safe.clonemaster.util.ApkFileChooser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The add-apps screen and the first-run recommendations, driven as a user would, on top of the
 * device apps that the Application's AppLoader finds.
 */
@RunWith(RobolectricTestRunner.class)
public class AddAppsTest {
    /**
     * Activity class name that the first package filter treats as a Twitter login; an app
     * declaring it is expected to bring com.twitter.android along when cloned.
     */
    private static final String TWITTER_LOGIN = "com.twitter.sdk.android.core.identity.OAuthActivity";

    private Application app;
    private ShadowPackageManager packages;
    /**
     * Packages installed by addApp in this test; JUnit builds a new instance per test, so this
     * starts empty each time, and loadDeviceApps compares AppLoader's map against it.
     */
    private final Set<String> added = new HashSet<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Shadow of the package manager, used to install fake packages and launcher entries that
        // AppLoader then discovers.
        packages = shadowOf(app.getPackageManager());
    }

    // ---- jobs ----

    @Test
    public void listShowsUnclonedAppsGroupedWithoutThisApp() throws Exception {
        // Play services is installed, but loadDeviceApps expects AppLoader to leave it out, so it
        // must not appear in the list below.
        addApp("com.whatsapp", "WhatsApp", 0);
        addApp("com.supercell.clashofclans", "Clash", 0);
        addApp("com.example.notes", "Notes", 0);
        addApp("com.google.android.gms", "Play services", 0);
        // This app's own launcher entry is added by hand rather than through addApp, so it stays
        // out of added, and the exact set match in loadDeviceApps shows AppLoader skips it.
        ResolveInfo self = new ResolveInfo();
        self.activityInfo = new ActivityInfo();
        self.activityInfo.packageName = app.getPackageName();
        self.activityInfo.name = "Main";
        self.activityInfo.applicationInfo = app.getApplicationInfo();
        packages.addResolveInfoForIntent(launcherIntent(), self);
        addApp("com.example.cloned", "Cloned", 0);
        loadDeviceApps();
        // Cloning this app first should drop it from the installer list.
        clone(AppLoader.getInstance().getAppMap().get("com.example.cloned"));

        AppInstallerAdapter adapter = adapterOf(startInstaller());

        // Group header rows are list items too: each header label precedes its apps, and the
        // cloned app, Play services and this app are all absent.
        assertEquals(Arrays.asList("Social", "WhatsApp", "Games", "Clash", "Others", "Notes"), labels(adapter));
    }

    @Test
    public void searchNarrowsTheList() throws Exception {
        addApp("com.whatsapp", "WhatsApp", 0);
        addApp("com.example.notes", "Notes", 0);
        addApp("com.example.notepad", "NotePad", 0);
        loadDeviceApps();
        AppInstallerActivity activity = startInstaller();
        final AppInstallerAdapter adapter = adapterOf(activity);

        // Opens the search field from the options menu; it must be visible before typing.
        shadowOf(activity).clickMenuItem(R.id.action_search);
        EditText search = (EditText) activity.findViewById(R.id.search);
        assertTrue(search.isShown());
        // The upper-case query still matches Notes and NotePad, so matching ignores case.
        search.setText("NOTE");
        // Filtering is asynchronous, so the test polls until exactly the two matches remain.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getApps().size() == 2;
            }
        });

        // no recommended app matches, so no group headers either
        assertEquals(new HashSet<>(Arrays.asList("Notes", "NotePad")), new HashSet<>(labels(adapter)));
    }

    @Test
    public void pickingTwoAppsAndDoneClonesThemWithTheirLoginApp() throws Exception {
        addApp("com.example.notes", "Notes", 0);
        // Bird client declares the Twitter login activity, which ties it to com.twitter.android.
        addApp("com.example.birdclient", "Bird client", 0, TWITTER_LOGIN);
        addApp("com.twitter.android", "Twitter", 0);
        addApp("com.example.other", "Other", 0);
        loadDeviceApps();
        AppInstallerActivity activity = startInstaller();
        Button done = (Button) activity.findViewById(R.id.done);
        // Done stays disabled until at least one row is picked.
        assertFalse(done.isEnabled());

        row(activity, "Notes").performClick();
        row(activity, "Bird client").performClick();
        assertTrue(done.isEnabled());
        // The button text is the add_to_clone_master string formatted with the picked count, here
        // 2.
        assertEquals(String.format(app.getString(R.string.add_to_clone_master), 2), done.getText().toString());

        // Done finishes the activity, and cloning goes on in the background.
        done.performClick();
        assertTrue(activity.isFinishing());
        // Twitter was never picked but is cloned along with Bird client as its login app; Other,
        // unpicked, must stay uncloned.
        waitUntilCloned("com.example.notes", "com.example.birdclient", "com.twitter.android");
        assertFalse(ContextHolder.getInstance().isInstalled("com.example.other"));
    }

    @Test
    public void apkFileChosenThroughTheChooserIsCloned() throws Exception {
        // No device apps are added here, so shown returns once the adapter is empty as well.
        AppInstallerActivity activity = startInstaller();
        // a real APK (package com.example.fromfile) that the device does not have installed
        File apk = new File(app.getCacheDir(), "download.apk");
        // Copies the bundled APK resource into the cache directory so the picker result can point
        // at a real file.
        try (InputStream in = getClass().getResourceAsStream("/addapps/fromfile.apk");
             OutputStream out = new FileOutputStream(apk)) {
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, which ends the loop; each chunk is at most 4096
            // bytes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }

        // The chooser starts an activity for result; the recorded request is inspected next.
        new ApkFileChooser(activity).choose("application/vnd.android.package-archive", "Choose");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(request);
        // The started intent wraps the real request in EXTRA_INTENT, whose MIME type must be the
        // APK type.
        Intent asked = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.android.package-archive", asked.getType());
        // Answers the way a file picker would, with RESULT_OK and a file URI pointing at the
        // copied APK.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(apk)));

        // The package named inside the APK gets cloned even though the device never had it
        // installed.
        waitUntilCloned("com.example.fromfile");
    }

    @Test
    public void recommendationsPreselectSixAndDoneClonesThem() throws Exception {
        // Seven social apps, one more than the six that get preselected.
        List<String> social = Arrays.asList("com.whatsapp", "com.facebook.orca", "com.facebook.katana",
                "com.viber.voip", "jp.naver.line.android", "com.tencent.mm", "org.telegram.messenger");
        for (String pkg : social) {
            addApp(pkg, pkg, 0);
        }
        addApp("com.supercell.clashofclans", "Clash", 0);
        loadDeviceApps();
        // With these apps installed, the first-run recommendation screen is due.
        assertTrue(RecommendActivity.shouldShowRecommend(app));

        final RecommendActivity activity = Robolectric.buildActivity(RecommendActivity.class).setup().get();
        final Button done = (Button) activity.findViewById(R.id.done);
        // Recommendations load asynchronously; Done becomes enabled once its preselection is in
        // place.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return done.isEnabled();
            }
        });
        // Six of the eight apps are preselected, and that count appears in the button text.
        assertEquals(String.format(app.getString(R.string.add_to_clone_master), 6), done.getText().toString());
        // seven social apps fill three rows of three, the last padded with empty cells
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.recommend_list_social)).getChildCount());

        // Done sets RESULT_OK, finishes the activity and writes first_launch as false.
        done.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("first_launch", true));
        // Only the first six social apps in list order are cloned; Telegram, the seventh, and
        // Clash are not.
        waitUntilCloned(social.subList(0, 6).toArray(new String[0]));
        assertFalse(ContextHolder.getInstance().isInstalled("org.telegram.messenger"));
        assertFalse(ContextHolder.getInstance().isInstalled("com.supercell.clashofclans"));
    }

    @Test
    public void appAddedWhileTheListIsOpenShowsInIt() throws Exception {
        // enough apps that AppLoader's reload takes a moment
        for (int i = 0; i < 30; i++) {
            addApp("com.example.app" + i, "App " + i, 0);
        }
        loadDeviceApps();
        // The screen is open with the thirty apps before the new one arrives.
        final AppInstallerAdapter adapter = adapterOf(startInstaller());

        // A new app is installed and announced while the screen is open; the adapter must follow
        // AppLoader's reload.
        addApp("com.example.later", "Later", 0);
        loadDeviceApps();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return labels(adapter).contains("Later");
            }
        });
    }

    @Test
    public void pickAfterRotationCountsOnTheDoneButton() throws Exception {
        addApp("com.example.notes", "Notes", 0);
        loadDeviceApps();
        // recreate destroys and rebuilds the activity as a rotation would; shown then waits on the
        // new instance's list.
        AppInstallerActivity activity = shown(Robolectric.buildActivity(AppInstallerActivity.class)
                .setup().recreate().get());

        // A pick made in the rebuilt instance must still enable its Done button.
        row(activity, "Notes").performClick();
        assertTrue(activity.findViewById(R.id.done).isEnabled());
    }

    // ---- rules ----

    @Test
    public void packageFiltersDetectLoginActivities() {
        // Filters are taken by position, so this test depends on getFilters returning Twitter,
        // WeChat and Evernote in that order.
        List<PackageFilter> filters = PackageFilter.getFilters();
        PackageFilter twitter = filters.get(0);
        PackageFilter weChat = filters.get(1);
        PackageFilter evernote = filters.get(2);

        assertTrue(twitter.matches(info("a", TWITTER_LOGIN)));
        // A name with extra characters after the login class does not match.
        assertFalse(twitter.matches(info("a", TWITTER_LOGIN + "2")));
        assertTrue(twitter.getPackageNames().contains("com.twitter.android"));
        // The WeChat filter accepts the class under a wxapi package but not a class whose name
        // merely starts with WXEntryActivity.
        assertTrue(weChat.matches(info("a", "com.example.wxapi.WXEntryActivity")));
        assertFalse(weChat.matches(info("a", "com.example.WXEntryActivityHelper")));
        assertTrue(evernote.matches(info("a", "com.evernote.client.android.login.EvernoteLoginActivity")));
        // A package whose activities array is null must give false rather than fail.
        PackageInfo none = info("a");
        none.activities = null;
        assertFalse(evernote.matches(none));
    }

    @Test
    public void groupingPutsGamesFirstWithoutHeadersWhenNothingIsRecommended() {
        // Neither recommended set names o1, o2 or o3, so the adapter adds no group headers.
        Map<Integer, Set<String>> categories = new HashMap<>();
        categories.put(1, new HashSet<>(Collections.singletonList("s")));
        categories.put(2, new HashSet<>(Collections.singletonList("g")));
        AppInstallerAdapter adapter = new AppInstallerAdapter(app, categories, Collections.<String>emptyList());

        // o2 and o3 carry FLAG_IS_GAME; the expected order puts them before o1.
        adapter.setApps(app, Arrays.asList(app("o1", 0), app("o2", ApplicationInfo.FLAG_IS_GAME),
                app("o3", ApplicationInfo.FLAG_IS_GAME)));
        // two games rank the same, so they keep their order
        assertEquals(Arrays.asList("o2", "o3", "o1"), labels(adapter));
        // The first item is an App rather than a header, and it is tagged as a game.
        assertEquals(EventTracker.AppCategory.AppGame, ((App) adapter.getApps().get(0)).category);
    }

    @Test
    public void searchBeforeTheListLoadsFindsNothing() throws Exception {
        // The adapter is never given apps, so the filter has nothing to search.
        final AppInstallerAdapter adapter = new AppInstallerAdapter(app, RecommendLists.getRecommendMap(),
                Collections.<String>emptyList());
        final List<Integer> counts = new ArrayList<>();
        // The filter runs off the main thread and reports its count to the listener; the test
        // waits for that report.
        adapter.getFilter().filter("no", new Filter.FilterListener() {
            public void onFilterComplete(int count) {
                counts.add(count);
            }
        });
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !counts.isEmpty();
            }
        });
        // Filtering an empty list leaves no rows.
        assertEquals(0, adapter.getItemCount());
    }

    @Test
    public void loginAppIsNotPulledInWhenAlreadyClonedOrPicked() throws Exception {
        // Bird client needs Twitter and Note taker needs Evernote, through their declared login
        // activities.
        addApp("com.example.birdclient", "Bird client", 0, TWITTER_LOGIN);
        addApp("com.twitter.android", "Twitter", 0);
        addApp("com.evernote", "Evernote", 0);
        addApp("com.example.notetaker", "Note taker", 0,
                "com.evernote.client.android.login.EvernoteLoginActivity");
        loadDeviceApps();
        Map<String, App> apps = AppLoader.getInstance().getAppMap();
        // Every app gets a category before it is handed to the task.
        for (App picked : apps.values()) {
            picked.category = EventTracker.AppCategory.AppOthers;
        }
        // Twitter is cloned beforehand, so Bird client's login app is already present.
        clone(apps.get("com.twitter.android"));

        final List<List<App>> result = new ArrayList<>();
        // The second constructor argument is null; the callback stores the selected list first and
        // the dependencies list second.
        new DependencyInstallTask(app, null, new DependencyInstallTask.DependencyCallback() {
            @Override
            public void onResult(List<App> selected, List<App> dependencies) {
                result.add(selected);
                result.add(dependencies);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList<>(Arrays.asList(apps.get("com.example.birdclient"),
                apps.get("com.example.notetaker"), apps.get("com.evernote"))));
        // The task reports on its own thread, so the test polls until the callback has run.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !result.isEmpty();
            }
        });

        // Of the three apps passed in, two come back as selected, and the dependencies list is
        // empty: neither the already-cloned Twitter nor the picked Evernote is added.
        assertEquals(2, result.get(0).size());
        assertTrue(result.get(1).isEmpty());
        // All three picked apps still end up cloned.
        waitUntilCloned("com.example.birdclient", "com.example.notetaker", "com.evernote");
    }

    // ---- helpers ----

    private PackageInfo info(String pkg, String... activities) {
        // Every activity shares the package's ApplicationInfo; when no names are given, activities
        // is an empty array, not null.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.activities = new ActivityInfo[activities.length];
        for (int i = 0; i < activities.length; i++) {
            info.activities[i] = new ActivityInfo();
            info.activities[i].name = activities[i];
            info.activities[i].packageName = pkg;
            info.activities[i].applicationInfo = info.applicationInfo;
        }
        return info;
    }

    /**
     * Builds a bare App for adapter tests: its label equals the package name, and the flags go on
     * its ApplicationInfo.
     */
    private App app(String pkg, int flags) {
        App app = new App();
        app.info = info(pkg);
        app.info.applicationInfo.flags = flags;
        app.label = pkg;
        return app;
    }

    /** Installs a launchable device app (its APK file included) and its extra activities. */
    private void addApp(String pkg, String label, int flags, String... activities) throws Exception {
        PackageInfo info = info(pkg, activities);
        // The label is set both as name and as nonLocalizedLabel.
        info.applicationInfo.name = label;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        // Both source paths point at the empty file that writeApk creates.
        info.applicationInfo.sourceDir = writeApk(pkg);
        info.applicationInfo.publicSourceDir = info.applicationInfo.sourceDir;
        // Installing the package and recording it in added go together, so loadDeviceApps expects
        // exactly these packages.
        packages.installPackage(info);
        added.add(pkg);

        // A launcher ResolveInfo makes the package answer MAIN/LAUNCHER queries, with the activity
        // name pkg + ".Main".
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Main";
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        packages.addResolveInfoForIntent(launcherIntent(), launcher);
    }

    private Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** The APK file of a device app: the engine knows its package from the system's records. */
    private String writeApk(String pkg) throws Exception {
        // The file goes in the files directory; if it already exists, createNewFile returns false
        // and keeps it.
        File file = new File(app.getFilesDir(), pkg + ".apk");
        file.createNewFile();
        return file.getPath();
    }

    /** Tells AppLoader that packages changed and waits until it lists this test's apps. */
    private void loadDeviceApps() throws Exception {
        // The package part of the URI is an arbitrary x; the wait below checks the whole map, not
        // that one package.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:x")));
        final Set<String> listed = new HashSet<>(added);
        // Play services is expected to be filtered out by AppLoader, so it is removed from the
        // expected set.
        listed.remove("com.google.android.gms");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // This is exact equality: extra or missing packages both keep the wait going until
                // the time limit.
                return AppLoader.getInstance().getAppMap().keySet().equals(listed);
            }
        });
    }

    private AppInstallerActivity startInstaller() throws Exception {
        // setup runs the activity through create, start and resume before the list wait.
        return shown(Robolectric.buildActivity(AppInstallerActivity.class).setup().get());
    }

    /** Waits until the installer lists the apps AppLoader has. */
    private AppInstallerActivity shown(final AppInstallerActivity activity) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The condition is true when both sides are empty or both are non-empty. With no
                // device apps and an empty adapter it returns at once, while loaded apps wait for
                // the first rows.
                return !AppLoader.getInstance().getApps().isEmpty() == (adapterOf(activity).getItemCount() > 0);
            }
        });
        return activity;
    }

    private AppInstallerAdapter adapterOf(AppInstallerActivity activity) {
        // Finds the installer fragment among the support fragments, and fails the test if none is
        // attached.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AppInstallerFragment) {
                return (AppInstallerAdapter) ((AppInstallerFragment) fragment).getAdapter();
            }
        }
        throw new AssertionError("no installer fragment");
    }

    /** The on-screen row showing {@code label}, after laying the list out. */
    private View row(AppInstallerActivity activity, String label) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        // An exact 480 by 4000 layout gives the RecyclerView room to attach rows; only attached
        // children are searched, so a row laid out past that height would not be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView text = (TextView) child.findViewById(R.id.label);
            // contentEquals compares against the CharSequence without converting it; rows without
            // a label view are skipped.
            if (text != null && label.contentEquals(text.getText())) {
                return child;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private List<String> labels(AppInstallerAdapter adapter) {
        List<String> labels = new ArrayList<>();
        // getApps is cast to a list of App, and each item's label, headers included, is turned
        // into a String.
        for (App app : (List<App>) adapter.getApps()) {
            labels.add(app.label.toString());
        }
        return labels;
    }

    private void clone(App app) throws Exception {
        // Clones through the engine from the device APK path, then waits until the engine reports
        // the package installed.
        ContextHolder.getInstance().installPackage(app.sourceDir, 0, null);
        waitUntilCloned(app.info.packageName);
    }

    private void waitUntilCloned(final String... pkgs) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Returns true only once every named package is installed; with no packages it is
                // true at once.
                for (String pkg : pkgs) {
                    if (!ContextHolder.getInstance().isInstalled(pkg)) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** Runs the main looper (background work runs on its own threads) until the condition holds. */
    private void waitUntil(Callable<Boolean> condition) throws Exception {
        // At most 1500 rounds of 10 ms of looper time plus a 10 ms sleep, about 15 s of sleeping
        // in all, before the test fails.
        for (int i = 0; i < 1500; i++) {
            // Advances the main looper's clock by 10 ms and runs whatever falls due, so posted UI
            // work proceeds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            // The real sleep gives background threads time to run between checks.
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
