/*
 * Drives the clone engine's client side through the ContextHolder singleton. installPackage
 * reports asynchronously to an InstallListener. install() waits on the listener's latch, then
 * idles the main looper so posted broadcasts and callbacks are delivered before any assertion. The
 * receiver registered in setUp collects those broadcasts in arrival order, so tests can check the
 * first and last. Sources come from two places. One is a system app entered into Robolectric's
 * package manager. The other is a copy of the test resource /engine/clonee.apk, whose package is
 * APK_PACKAGE. Tests then read the registry back through ContextHolder, PluginManager and a fresh
 * ContextHolder.
 */
package com.qihoo.safe.clonemaster.core.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.qihoo.safe.clonemaster.core.client.InstallerService;
import com.qihoo.safe.clonemaster.core.common.Bit64Support;
import com.qihoo.safe.clonemaster.core.common.PluginManager;
import com.qihoo.safe.clonemaster.core.core.PluginEnvironment;
import com.qihoo.safe.clonemaster.core.core.PluginExtras;
import com.qihoo.safe.clonemaster.core.util.CrashActions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The clone engine's client side: install, list, query, uninstall, through ContextHolder. */
@RunWith(RobolectricTestRunner.class)
public class EngineClientTest {
    private static final String INSTALLED = "com.example.installed";
    /**
     * The package declared inside the bundled clonee.apk, which every APK-file test installs.
     */
    private static final String APK_PACKAGE = "com.example.clonee";

    private Application app;
    private ContextHolder holder;
    /**
     * Filled by the receiver from setUp in delivery order; empty until the looper is idled.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    /** Install callbacks, with what the registry answered while each arrived. */
    private static class Listener implements InstallerService.InstallListener {
        /**
         * One count, released by whichever of onFinished or onFailed comes first.
         */
        final CountDownLatch done = new CountDownLatch(1);
        final List<String> events = new ArrayList<>();

        @Override
        public void onProgress(String pkg, int progress) {
            // Records the registry's view at the moment of the callback; at the start this reads
            // "progress 0 installing=true at 0".
            events.add("progress " + progress + " installing=" + ContextHolder.getInstance().isInstalling(pkg)
                    + " at " + ContextHolder.getInstance().getInstallProgress(pkg));
        }

        @Override
        public void onFinished(String pkg) {
            events.add("finished " + pkg);
            done.countDown();
        }

        @Override
        public void onFailed(String pkg, int error) {
            events.add("failed " + error);
            done.countDown();
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        holder = ContextHolder.getInstance();
        // the filter of the app's own receivers (InstalledAppRepo, PackageReceiverManager)
        IntentFilter filter = new IntentFilter();
        // The engine's own added and removed actions, derived from the system ones by
        // CrashActions.getAction.
        filter.addAction(CrashActions.getAction(Intent.ACTION_PACKAGE_ADDED));
        filter.addAction(CrashActions.getAction(Intent.ACTION_PACKAGE_REMOVED));
        filter.addAction(CrashActions.ACTION_INSTALL_PROGRESS);
        // With a scheme in the filter, only intents whose data has the package scheme match. Each
        // broadcast must therefore carry a package: URI.
        filter.addDataScheme("package");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private File copyApk(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        // Copies the bundled APK in 4 KB chunks under a new name, so each test installs from its
        // own file; a missing resource makes in null and read throws.
        try (InputStream in = getClass().getResourceAsStream("/engine/clonee.apk");
             FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    private Listener install(String path) throws Exception {
        Listener listener = new Listener();
        holder.installPackage(path, 0, listener);
        // Fails after ten seconds instead of hanging if neither callback arrives.
        assertTrue(listener.done.await(10, TimeUnit.SECONDS));
        // Delivers broadcasts and other work the install posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return listener;
    }

    /** A system-installed app whose APK is at sourceDir. */
    private void installSystemApp(String pkg, File sourceDir) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "2.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = "Installed App";
        info.applicationInfo.sourceDir = sourceDir.getPath();
        info.applicationInfo.publicSourceDir = sourceDir.getPath();
        ActivityInfo main = new ActivityInfo();
        main.packageName = pkg;
        main.name = pkg + ".Main";
        main.applicationInfo = info.applicationInfo;
        info.activities = new ActivityInfo[]{main};
        shadowOf(app.getPackageManager()).installPackage(info);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        android.content.pm.ResolveInfo resolve = new android.content.pm.ResolveInfo();
        resolve.activityInfo = main;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, resolve);
    }

    @Test
    public void installFromInstalledAppListsItWithLabelAndLaunchIntent() throws Exception {
        File source = new File(app.getCacheDir(), "installed.apk");
        try (FileOutputStream out = new FileOutputStream(source)) {
            // These bytes are not an archive: the test expects the clone's details from the
            // package manager record made next, not from parsing the file.
            out.write("the installed app's code".getBytes("UTF-8"));
        }
        installSystemApp(INSTALLED, source);

        Listener listener = install(source.getPath());

        // Progress events may come first, but the last one must be the finish.
        assertEquals("finished " + INSTALLED, listener.events.get(listener.events.size() - 1));
        assertTrue(holder.isInstalled(INSTALLED));
        assertEquals(1, holder.getInstalledAppCount());
        PackageInfo clone = holder.getInstalledPackages(0).get(0);
        assertEquals(INSTALLED, clone.packageName);
        // The clone points at the engine's own base APK, not at the system app's sourceDir.
        assertEquals(PluginEnvironment.getBaseApkFile(INSTALLED).getPath(), clone.applicationInfo.sourceDir);
        assertTrue(PluginEnvironment.getBaseApkFile(INSTALLED).isFile());
        assertEquals("Installed App", app.getPackageManager().getApplicationLabel(clone.applicationInfo).toString());
        assertEquals(1, holder.getPluginPackages(0).size());

        Intent launch = holder.getLaunchIntent(INSTALLED);
        assertEquals(new ComponentName(INSTALLED, INSTALLED + ".Main"), launch.getComponent());
        assertEquals(INSTALLED, launch.getPackage());
        ActivityInfo target = ContextHolder.getPluginManager().resolveActivityInfo(launch, 0);
        assertEquals(PluginEnvironment.getBaseApkFile(INSTALLED).getPath(), target.applicationInfo.sourceDir);
        // The clone's activity runs in a process named after its package.
        assertEquals(INSTALLED, target.processName);

        PluginManager.PluginInfo info = PluginManager.getInstance(app).getPluginInfo(INSTALLED);
        assertTrue(info.enabled);
        assertFalse(info.bit64Only);
    }

    @Test
    public void installFromApkFileParsesTheArchive() throws Exception {
        File apk = copyApk("download.apk");

        install(apk.getPath());

        PackageInfo clone = holder.getPackageInfo(APK_PACKAGE, 0);
        assertNotNull(clone);
        // Version name and code come from the archive itself, since the system has no record of
        // this package.
        assertEquals("1.3", clone.versionName);
        assertEquals(3, clone.versionCode);
        assertNotNull(holder.getActivityInfo(new ComponentName(APK_PACKAGE, APK_PACKAGE + ".Main"), 0));
        // the system does not know the package: the launcher query answers with its activity
        assertEquals(APK_PACKAGE + ".Main", holder.getLaunchIntent(APK_PACKAGE).getComponent().getClassName());
    }

    @Test
    public void installBroadcastsProgressThenAddedWithWhatReceiversFilterOn() throws Exception {
        Listener listener = install(copyApk("progress.apk").getPath());

        // Progress 100 still reports installing; the flag clears only once the install has
        // finished.
        assertEquals("progress 0 installing=true at 0", listener.events.get(0));
        assertTrue(listener.events.contains("progress 100 installing=true at 100"));
        assertFalse(holder.isInstalling(APK_PACKAGE));

        Intent first = broadcasts.get(0);
        // The first broadcast is progress 0, carrying the package both in its URI and as an extra.
        assertEquals(CrashActions.ACTION_INSTALL_PROGRESS, first.getAction());
        assertEquals(APK_PACKAGE, first.getData().getSchemeSpecificPart());
        assertEquals(APK_PACKAGE, first.getStringExtra(PluginExtras.EXTRA_PACKAGE));
        assertEquals(0, first.getIntExtra(PluginExtras.EXTRA_PROGRESS, -1));
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(CrashActions.getAction(Intent.ACTION_PACKAGE_ADDED), last.getAction());
        assertEquals(APK_PACKAGE, last.getData().getSchemeSpecificPart());
    }

    @Test
    public void uninstallRemovesTheCloneAndItsFilesAndBroadcastsRemoved() throws Exception {
        install(copyApk("remove.apk").getPath());
        File apk = PluginEnvironment.getBaseApkFile(APK_PACKAGE);
        assertTrue(apk.isFile());

        // Setting the install state to 0 is how this test uninstalls the clone.
        holder.setInstallState(APK_PACKAGE, 0);

        assertFalse(holder.isInstalled(APK_PACKAGE));
        assertNull(holder.getLaunchIntent(APK_PACKAGE));
        // Refreshing from storage must not bring the removed clone back.
        holder.refreshPackages();
        assertFalse(holder.isInstalled(APK_PACKAGE));
        // Files are deleted off the calling thread; this polls up to 100 times 50 ms, five seconds
        // in all.
        for (int i = 0; i < 100 && apk.exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(apk.exists());
        // Gives the background removal time to post its broadcast, which idling then delivers.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(CrashActions.getAction(Intent.ACTION_PACKAGE_REMOVED), last.getAction());
        // A new holder also finds no clones, so the removal reached the persisted registry.
        assertEquals(0, new ContextHolder(app).getInstalledAppCount());
    }

    @Test
    public void registrySurvivesANewContextHolder() throws Exception {
        install(copyApk("keep.apk").getPath());

        // A new instance built from the same context; it must see the clone installed through the
        // singleton.
        ContextHolder restarted = new ContextHolder(app);

        assertTrue(restarted.isInstalled(APK_PACKAGE));
        assertTrue(restarted.isPackageAvailable(APK_PACKAGE, true));
        assertEquals("1.3", restarted.getPackageInfo(APK_PACKAGE, 0).versionName);
        assertNotNull(restarted.getLaunchIntent(APK_PACKAGE));
    }

    @Test
    public void unknownPackageAnswersNullOrFalse() {
        // A package never installed: every query answers null or false rather than throwing.
        String pkg = "com.example.unknown";
        assertFalse(holder.isInstalled(pkg));
        assertFalse(holder.isInstalling(pkg));
        assertFalse(holder.isPackageAvailable(pkg, true));
        assertNull(holder.getPackageInfo(pkg, 0));
        assertNull(holder.getApplicationInfo(pkg, 0));
        assertNull(holder.getLaunchIntent(pkg));
        assertNull(holder.getActivityInfo(new ComponentName(pkg, pkg + ".Main"), 0));
        assertNull(holder.resolveActivityInfo(new Intent(Intent.ACTION_MAIN).setPackage(pkg), 0));
        assertNull(PluginManager.getInstance(app).getPluginInfo(pkg));
    }

    @Test
    public void failedInstallReportsOnFailedAndLeavesNothing() throws Exception {
        File garbage = new File(app.getCacheDir(), "garbage.apk");
        try (FileOutputStream out = new FileOutputStream(garbage)) {
            out.write("not an apk".getBytes("UTF-8"));
        }

        Listener listener = install(garbage.getPath());

        // The failure comes before any progress event, so it is the only event.
        assertEquals("failed " + ContextHolder.INSTALL_FAILED_INVALID_APK, listener.events.get(0));
        assertEquals(1, listener.events.size());
        assertEquals(0, holder.getInstalledAppCount());
        // A failed install sends no broadcast, not even progress 0.
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void pluginListenersHearTheListIsReady() {
        final int[] ready = new int[1];
        PluginManager.PluginListener listener = new PluginManager.PluginListener() {
            @Override
            public void markPluginReady() {
                ready[0]++;
            }
        };
        PluginManager.getInstance(app).addListener(listener);
        // The listener is not called synchronously on add; the notice is posted to the main
        // looper.
        assertEquals(0, ready[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ready[0]);
    }

    @Test
    public void apkWithOnly64BitNativeCodeIs64BitOnly() throws Exception {
        // True only when the sole native code is arm64-v8a. Adding an armeabi-v7a library, having
        // no native code or a missing file all give false.
        assertTrue(Bit64Support.checkApk(zip("a.apk", "lib/arm64-v8a/libx.so")));
        assertFalse(Bit64Support.checkApk(zip("b.apk", "lib/arm64-v8a/libx.so", "lib/armeabi-v7a/libx.so")));
        assertFalse(Bit64Support.checkApk(zip("c.apk", "classes.dex")));
        assertFalse(Bit64Support.checkApk(new File(app.getCacheDir(), "missing.apk").getPath()));
    }

    private String zip(String name, String... entries) throws Exception {
        // Writes a zip where each named entry holds one byte, enough for a check that only looks
        // at entry names.
        File file = new File(app.getCacheDir(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(1);
                out.closeEntry();
            }
        }
        return file.getPath();
    }
}
