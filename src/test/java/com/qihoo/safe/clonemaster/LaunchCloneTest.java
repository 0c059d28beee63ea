/*
 * Tests the path from a home-grid tap or a loading-screen intent through the clone engine to a
 * started clone activity, under Robolectric. The helpers register device apps with the shadow
 * package manager and install clones through ContextHolder. Engine work finishes on other threads,
 * so tests poll with waitUntil, which advances the main looper between checks. drainStarted moves
 * clone launches into the shared started list, so counts add up across successive waits within one
 * test. setUp stops every process record still registered and then idles the looper before a test
 * builds any screen.
 */
package com.qihoo.safe.clonemaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import com.qihoo.safe.clonemaster.analytics.EventTracker;
import com.qihoo.safe.clonemaster.core.am.ActivityManagerHelper;
import com.qihoo.safe.clonemaster.core.am.ProcessRecord;
import com.qihoo.safe.clonemaster.core.core.PluginEnvironment;
import com.qihoo.safe.clonemaster.core.core.PluginExtras;
import com.qihoo.safe.clonemaster.core.runtime.ContextHolder;
import com.qihoo.safe.clonemaster.core.util.CrashActions;
import com.qihoo.safe.clonemaster.util.PluginAppHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

/**
 * Launching a clone: the loading screen, the interstitial (no ad here), the engine's launch, GMS
 * clones first, a missing APK, and the crash and process-death retry.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchCloneTest {
    private static final String PKG = "com.example.chat";
    private static final String SECOND = "com.example.mail";
    private static final String CLONEE = "com.example.clonee";

    private Application app;
    /**
     * Clone launches seen so far, in order. Only drainStarted fills it, and it takes each intent
     * off the shadow's queue, so no launch is counted twice.
     */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Written before any screen is built, so every activity in the test reads the flag as
        // already false.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_launch", false).commit();
        // clones left running by earlier tests end here, before any loading screen listens
        for (ProcessRecord record : ActivityManagerHelper.INSTANCE.getProcessRecords()) {
            ActivityManagerHelper.INSTANCE.stopProcess(record.process);
        }
        // Runs whatever the stops posted to the main looper now, so it is not delivered inside the
        // next test's waits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- jobs ----

    @Test
    public void tapInTheGridStartsTheCloneThroughTheEngineAndClosesTheLoadingScreen() throws Exception {
        addClone(PKG, "Chat", true);
        MainActivity main = tapInGrid("Chat");

        // The tap's intent is read back and the loading screen is built from it by hand, because
        // Robolectric records the start but does not run the activity.
        Intent loadingIntent = shadowOf(main).getNextStartedActivity();
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, loadingIntent).setup().get();
        // the clone's label, with the jumping dots once the spinner runs
        String text = ((TextView) loading.findViewById(R.id.loading_text)).getText().toString();
        // startsWith rather than equals, because dots are appended to the formatted label text
        // while the spinner runs.
        assertTrue(text, text.startsWith(app.getString(R.string.plugin_is_loading, "Chat")));

        waitForClone(1);
        // The screen must close itself after the launch, and a process record for PKG must then
        // exist.
        waitUntilFinishing(loading);
        assertTrue(ActivityManagerHelper.INSTANCE.findProcessRecord(PKG, PKG, 0) != null);
    }

    @Test
    public void missingGmsClonesAreClonedBeforeTheLaunch() throws Exception {
        addClone(PKG, "Chat", true);
        String[] gms = app.getResources().getStringArray(R.array.gms_packages);
        for (String pkg : gms) {
            // clone is false, so these are only on the device and are missing from the engine
            // until the launch itself clones them.
            addClone(pkg, pkg, false);
        }

        LoadingActivity loading = startLoading(launchIntent(PKG, null));

        waitForClone(1);
        // Checked after the first clone launch: by then each GMS package must be installed in the
        // engine.
        for (String pkg : gms) {
            assertTrue(pkg, ContextHolder.getInstance().isInstalled(pkg));
        }
        waitUntilFinishing(loading);
    }

    @Test
    public void missingApkGoesBackToTheHomeScreen() throws Exception {
        addClone(PKG, "Chat", true);
        // Deletes the base APK that the engine install produced, leaving the clone registered but
        // without its file.
        assertTrue(PluginEnvironment.getBaseApkFile(PKG).delete());

        LoadingActivity loading = startLoading(launchIntent(PKG, null));

        // No waiting here: the screen is already finishing when setup returns and has already
        // asked for the home screen.
        assertTrue(loading.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCrashingLaunchIsRetriedOnceAndTheSecondCrashClosesTheScreen() throws Exception {
        // a clone of an APK file the device does not have: the system cannot start its activity,
        // and the engine reports each failed start as a crash
        File apk = new File(app.getCacheDir(), "clonee.apk");
        // Copies the bundled test APK out of the classpath into a real file, because the engine
        // installs from a file path.
        try (InputStream in = getClass().getResourceAsStream("/engine/clonee.apk");
             OutputStream out = new FileOutputStream(apk)) {
            byte[] buffer = new byte[4096];
            // Reads until read returns -1 at the end of the stream; the > 0 test also ends the
            // loop on a zero-length read.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        install(apk, CLONEE, 0);
        Intent intent = launchIntent(CLONEE, null);
        // With checkActivities on, Robolectric refuses to start an activity the app cannot
        // resolve, so each start of the clone's activity fails.
        shadowOf(app).checkActivities(true);

        LoadingActivity loading = startLoading(intent);

        waitUntilFinishing(loading);
        int crashes = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (CrashActions.ACTION_CRASH.equals(sent.getAction())
                    && CLONEE.equals(sent.getStringExtra(PluginExtras.EXTRA_PACKAGE))) {
                crashes++;
            }
        }
        // Exactly two crash broadcasts name CLONEE, one from the first launch and one from its
        // single retry; a third would mean the retry repeats.
        assertEquals(2, crashes);
    }

    @Test
    public void aSixtyFourBitOnlyCloneAsksForTheSixtyFourBitPackageInsteadOfLaunching() throws Exception {
        // Sets the ABIs the device reports before any screen reads them.
        ShadowBuild.setSupported64BitAbis(new String[]{"arm64-v8a"});
        addClone(PKG, "Chat", false);
        // addClone skipped the engine install, so the clone is installed here from the device APK
        // with FLAG_64BIT.
        install(new File(app.getFilesDir(), PKG + ".apk"), PKG, ContextHolder.FLAG_64BIT);
        MainActivity main = tapInGrid("Chat");
        shadowOf(Looper.getMainLooper()).idle();

        // The tap must start no activity and must show a fragment tagged 64bit instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("64bit"));
    }

    // ---- rules ----

    @Test
    public void homeAndLoadingScreensEndTheirWorkerThreadsWhenDestroyed() throws Exception {
        addClone(PKG, "Chat", true);
        // Snapshot taken before the screens are built, so threads with either name that were
        // already running are not held against them.
        final Set<Thread> before = workerThreads();
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        Robolectric.buildActivity(LoadingActivity.class, launchIntent(PKG, null)).setup().destroy();
        // Passes once every matching thread still alive was already in the snapshot, meaning the
        // screens' own workers have ended; otherwise waitUntil times out.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return before.containsAll(workerThreads());
            }
        });
    }

    @Test
    public void crashOfAnotherPackageAndDeathOfAnotherProcessAreIgnored() throws Exception {
        addClone(PKG, "Chat", true);
        LoadingActivity loading = startLoading(launchIntent(PKG, null));
        waitForClone(1);

        app.sendBroadcast(new Intent(CrashActions.ACTION_CRASH).putExtra(PluginExtras.EXTRA_PACKAGE, "com.example.other"));
        ProcessRecord other = new ProcessRecord(0, "p", "com.example.other", "com.example.other", 0);
        app.sendBroadcast(new Intent(CrashActions.ACTION_PROCESS_DEAD).putExtra(PluginExtras.EXTRA_PROCESS_RECORD, other));
        shadowOf(Looper.getMainLooper()).idle();
        // Still exactly one launch: neither the foreign crash nor the foreign process death caused
        // a retry.
        drainStarted();
        assertEquals(1, started.size());

        // the clone's own process ending is a retry
        ProcessRecord own = ActivityManagerHelper.INSTANCE.findProcessRecord(PKG, PKG, 0);
        // Stopping the clone's own process must bring a second launch of the same clone.
        ActivityManagerHelper.INSTANCE.stopProcess(own.process);
        waitForClone(2);
    }

    @Test
    public void aSecondClonesProcessDeathIsRetried() throws Exception {
        addClone(PKG, "Chat", true);
        addClone(SECOND, "Mail", true);
        startLoading(launchIntent(PKG, null));
        waitForClone(1);
        startLoading(launchIntent(SECOND, null));
        // started counts across both launches, so 2 here means each clone has been launched once.
        waitForClone(2);

        ProcessRecord second = ActivityManagerHelper.INSTANCE.findProcessRecord(SECOND, SECOND, 0);
        ActivityManagerHelper.INSTANCE.stopProcess(second.process);
        waitForClone(3);
        // The third launch must be SECOND's main activity, so only the clone whose process died is
        // restarted.
        assertEquals(SECOND + ".Main", started.get(2).getComponent().getClassName());
    }

    @Test
    public void launchSourceReachesTheTracker() throws Exception {
        addClone(PKG, "Chat", true);
        // The source is carried in the LAUNCHED_FROM extra that launchIntent adds to the loading
        // screen's intent.
        startLoading(launchIntent(PKG, EventTracker.LaunchSource.Shortcut.toString()));
        waitForClone(1);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Scans the whole log for the tracker's line that names PKG and ends with the
                // shortcut source.
                for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                    if (item.msg.startsWith("onAppLaunched " + PKG) && item.msg.endsWith("(launched from shortcut)")) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    // ---- helpers ----

    /** A device app (with its APK file), cloned through the engine unless only on the device. */
    private void addClone(final String pkg, String label, boolean clone) throws Exception {
        // Each app gets a single launcher activity named pkg + ".Main" in process pkg;
        // drainStarted and the retry assertion depend on that suffix.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        File apk = new File(app.getFilesDir(), pkg + ".apk");
        // An empty file is enough for the device record; createNewFile leaves an existing file in
        // place and returns false.
        apk.createNewFile();
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        ActivityInfo main = new ActivityInfo();
        main.packageName = pkg;
        main.name = pkg + ".Main";
        main.processName = pkg;
        main.applicationInfo = info.applicationInfo;
        info.activities = new ActivityInfo[]{main};
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = main;
        // Each call adds another launcher ResolveInfo for the same MAIN/LAUNCHER intent, so every
        // app added so far can be resolved as a launcher entry.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        if (clone) {
            install(apk, pkg, 0);
        }
    }

    private void install(File apk, final String pkg, int flags) throws Exception {
        // The engine install completes asynchronously, so the method polls until ContextHolder
        // reports the package as installed.
        ContextHolder.getInstance().installPackage(apk.getPath(), flags, null);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ContextHolder.getInstance().isInstalled(pkg);
            }
        });
    }

    /** The loading screen's intent, as PluginAppHelper.launchApplication starts it. */
    private Intent launchIntent(String pkg, String launchedFrom) {
        // A bare Activity stands in as the caller, so the intent the helper starts can be read
        // back from its shadow.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        PluginAppHelper.launchApplication(home, pkg);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // putExtra returns the same intent, so the extra is added to the captured intent itself.
        return launchedFrom == null ? intent : intent.putExtra(PluginExtras.LAUNCHED_FROM, launchedFrom);
    }

    private LoadingActivity startLoading(Intent intent) {
        return Robolectric.buildActivity(LoadingActivity.class, intent).setup().get();
    }

    private static Set<Thread> workerThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matches only threads named exactly after one of the two screens.
            if (thread.getName().equals("MainActivity") || thread.getName().equals("LoadingActivity")) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /** Opens the home screen and taps the clone's cell once the grid shows it. */
    private MainActivity tapInGrid(final String label) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The grid fills asynchronously, so the cell is polled for before the click.
        final RecyclerView grid = (RecyclerView) main.findViewById(R.id.list);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return cell(grid, label) != null;
            }
        });
        cell(grid, label).performClick();
        return main;
    }

    private View cell(RecyclerView grid, String label) {
        // Searches only child views that are currently attached, so a cell outside the visible
        // area gives null.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView text = (TextView) grid.getChildAt(i).findViewById(R.id.label);
            if (text != null && label.equals(String.valueOf(text.getText()))) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    private void drainStarted() {
        // Empties the application's started-activity queue, keeping only clone activities by their
        // .Main suffix and dropping the others, such as the loading and home screens.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().endsWith(".Main")) {
                started.add(next);
            }
        }
    }

    /** Waits until the engine has started the clones' activities {@code count} times. */
    private void waitForClone(final int count) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                drainStarted();
                return started.size() >= count;
            }
        });
    }

    private void waitUntilFinishing(final LoadingActivity loading) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return loading.isFinishing();
            }
        });
    }

    private void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            // Each round moves the main looper clock on by 10 ms and runs what is due, then sleeps
            // 5 ms for background threads; 500 rounds allow about 5 s of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("timed out");
    }
}
