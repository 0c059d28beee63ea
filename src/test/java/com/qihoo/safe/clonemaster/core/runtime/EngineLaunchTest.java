/*
 * Checks the two ways a cloned package is launched, using Robolectric.
 * PluginAppHelper.launchApplication starts LoadingActivity and attaches the package and a
 * resolvable target intent. ActivityManagerHelper.launchIntent starts the clone's main activity
 * directly and reports created and resumed events to registered watchers. Each test that needs a
 * clone first calls installClone. It copies a test APK from the classpath into the cache directory
 * and installs it through ContextHolder, and it must finish before any launch call runs.
 */
package com.qihoo.safe.clonemaster.core.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.qihoo.safe.clonemaster.LoadingActivity;
import com.qihoo.safe.clonemaster.core.am.ActivityManagerHelper;
import com.qihoo.safe.clonemaster.core.am.ActivityWatcher;
import com.qihoo.safe.clonemaster.core.core.PluginExtras;
import com.qihoo.safe.clonemaster.core.utils.IntentHelper;
import com.qihoo.safe.clonemaster.util.PluginAppHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Launching a clone: PluginAppHelper starts the loading screen, the engine starts the clone. */
@RunWith(RobolectricTestRunner.class)
public class EngineLaunchTest {
    /**
     * Package name the bundled test APK is installed under; the tests expect its launch target to
     * be the activity PKG + ".Main".
     */
    private static final String PKG = "com.example.clonee";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Streams /engine/clonee.apk out of the test resources into the cache directory in 4096-byte
     * chunks, then installs it with flag 0 and fails the test unless the result is
     * INSTALL_SUCCEEDED.
     */
    private void installClone() throws Exception {
        File file = new File(app.getCacheDir(), "clonee.apk");
        // If the resource is absent the stream is null and the first read throws, which fails the
        // test before any install happens.
        try (InputStream in = getClass().getResourceAsStream("/engine/clonee.apk");
             FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 only at end of stream; writing exactly n bytes keeps a short final
            // chunk from being padded with stale buffer contents.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        // A one-element array lets the anonymous Runnable hand its int result back, because a
        // captured local variable must be effectively final.
        final int[] result = new int[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                result[0] = ContextHolder.getInstance().installPackage(file.getPath(), 0);
            }
        });
        thread.start();
        // join blocks until the install call has returned, so result[0] is written before the
        // assertion reads it.
        thread.join();
        assertEquals(ContextHolder.INSTALL_SUCCEEDED, result[0]);
        // Runs whatever the install posted to the main looper, so the tests that follow see it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchApplicationStartsTheLoadingScreenWithTheTargetAttached() throws Exception {
        installClone();

        // A bare Activity serves as the launching context, so its shadow records the intent that
        // launchApplication starts.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();

        PluginAppHelper.launchApplication(home, PKG);

        Intent loading = shadowOf(home).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
        assertEquals(PKG, loading.getStringExtra(PluginExtras.EXTRA_PACKAGE));
        // The loading intent carries the real target inside it; resolveTargetIntent pulls it back
        // out, here with null as its first argument.
        Intent target = IntentHelper.resolveTargetIntent(null, loading);
        assertEquals(new ComponentName(PKG, PKG + ".Main"), target.getComponent());
    }

    @Test
    public void launchApplicationOfAnUnknownPackageStartsNothing() {
        // Nothing is installed under this name, so no intent may reach the application shadow.
        PluginAppHelper.launchApplication(app, "com.example.unknown");

        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void launchIntentStartsTheCloneAndTellsTheWatchers() throws Exception {
        installClone();
        final List<String> events = new ArrayList<>();
        // The watcher records only created and resumed events, in arrival order, so events.get(0)
        // and get(1) can be checked by position; paused and destroyed are ignored.
        ActivityWatcher watcher = new ActivityWatcher.ActivityListener() {
            @Override
            public void onActivityCreated(ComponentName component, int userId) {
                events.add("created " + component.getClassName());
            }

            @Override
            public void onActivityResumed(ComponentName component, int userId) {
                events.add("resumed " + component.getClassName());
            }

            @Override
            public void onActivityPaused(ComponentName component, int userId) {
            }

            @Override
            public void onActivityDestroyed(ComponentName component, int userId) {
            }
        };
        ActivityManagerHelper.INSTANCE.registerListener(watcher);
        Intent target = ContextHolder.getInstance().getLaunchIntent(PKG);

        // Launched as user 0 while the watcher is registered; it is unregistered before the
        // assertions, so events holds only what this launch reported.
        ActivityManagerHelper.INSTANCE.launchIntent(target, 0);
        ActivityManagerHelper.INSTANCE.unregisterListener(watcher);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(target.getComponent(), started.getComponent());
        // The clone is started from the application context rather than an activity, and Android
        // requires FLAG_ACTIVITY_NEW_TASK in that case.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("created " + PKG + ".Main", events.get(0));
        assertEquals("resumed " + PKG + ".Main", events.get(1));
        // After the launch a process record must be found for these arguments, and the manager
        // must report itself active.
        assertNotNull(ActivityManagerHelper.INSTANCE.findProcessRecord(PKG, PKG, 0));
        assertTrue(ActivityManagerHelper.INSTANCE.isActive());
    }
}
