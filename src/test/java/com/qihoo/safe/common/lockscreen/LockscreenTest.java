/*
 * Drives the lockscreen feature end to end under Robolectric: the enabling prompt and dialog, the
 * foreground service, the screen-off lockscreen with its clock, date and battery views, the swipe
 * and camera gestures, and the keyguard hand-off through UnlockActivity. Most steps are checked by
 * the intents they queue: a test pulls each started service or activity from the shadow
 * Application in order, and runs or builds it to go on. The shared LockscreenManager singleton,
 * the default preferences and the shadow keyguard carry state between steps. setUp and tearDown
 * reset that state around each test. The helpers at the end toggle the screen, start the service
 * chain and advance scroll animations.
 */
package com.qihoo.safe.common.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.qihoo.safe.clonemaster.ads.LockscreenPrompter;
import com.qihoo.safe.common.lockscreen.battery.TextBattery;
import com.qihoo.safe.common.lockscreen.config.LockscreenSettings;
import com.qihoo.safe.common.lockscreen.datetime.TextCalendar;
import com.qihoo.safe.common.lockscreen.util.UnlockActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowKeyguardManager;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LockscreenTest {
    private Application app;
    private LockscreenManager manager;
    /**
     * Shadow of the system KeyguardManager. Tests set its locked and secure flags to decide
     * whether unlocking must pass through the system keyguard.
     */
    private ShadowKeyguardManager keyguard;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = LockscreenManager.getInstance();
        keyguard = shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE));
        // The Application's set-up already asked for the service (enabled by default); start clean.
        shadowOf(app).clearStartedServices();
        // Each test starts with the screen on, so a later screen(false) is a change from on to
        // off.
        screen(true);
    }

    @After
    public void tearDown() {
        // The manager is a process-wide singleton: leave no receiver or shown state behind.
        manager.stopMonitor();
        manager.hideLockscreen();
        LockscreenService.stopLockscreenService(app);
    }

    // ---------------------------------------------------------------------------------------
    // jobs
    // ---------------------------------------------------------------------------------------

    @Test
    public void promptOpensEnablingDialogAndOkRunsTheServiceInForeground() {
        // With a stored time of 0 the prompter answers true at once. A missing key is different:
        // promptComesAtMostEveryThreeDays shows that it only records the time.
        manager.getSettings().setUserEnabled(false);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("ask_lockscreen_enabling", 0).apply();

        assertTrue(LockscreenPrompter.shouldPromptLockscreen(app));
        // The request goes through a started service. Running that service is what launches the
        // dialog activity checked next.
        manager.startUserEnablingIfNeed();
        runService(nextService());

        Intent dialogIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(LockscreenEnablingActivity.class.getName(), dialogIntent.getComponent().getClassName());
        Activity dialog = Robolectric.buildActivity(LockscreenEnablingActivity.class, dialogIntent).setup().get();
        dialog.findViewById(LockscreenResources.IdRes.lockscreen_dialog_button_ok).performClick();
        assertTrue(dialog.isFinishing());

        // OK also works through an intermediate service. Running it stores the enabled setting and
        // queues the LockscreenService start.
        runService(nextService());
        assertTrue(new LockscreenSettings(app).isUserEnabled());
        Intent serviceIntent = nextService();
        assertEquals(LockscreenService.class.getName(), serviceIntent.getComponent().getClassName());
        // Running LockscreenService puts it in the foreground, with a notification titled with the
        // host app's name.
        Service service = runService(serviceIntent);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(app.getString(com.parallelspace.doubleaccount.clonemasterpro.R.string.app_name),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void okOnFreshInstallStartsServiceAndCloseEnablesNothing() {
        // Fresh install: the user setting already reads true, OK must still start the service.
        assertTrue(manager.getSettings().isUserEnabled());
        Activity dialog = Robolectric.buildActivity(LockscreenEnablingActivity.class).setup().get();
        dialog.findViewById(LockscreenResources.IdRes.lockscreen_dialog_button_ok).performClick();
        // As in the test above, the first started service is an intermediate one. Only running it
        // yields the LockscreenService start.
        runService(nextService());
        assertEquals(LockscreenService.class.getName(), nextService().getComponent().getClassName());

        // With the setting now false, Close finishes the dialog, starts no service and leaves the
        // setting false.
        manager.getSettings().setUserEnabled(false);
        dialog = Robolectric.buildActivity(LockscreenEnablingActivity.class).setup().get();
        dialog.findViewById(LockscreenResources.IdRes.lockscreen_dialog_button_close).performClick();
        assertTrue(dialog.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(manager.getSettings().isUserEnabled());
    }

    @Test
    public void screenOffShowsLockscreenWithTimeDateAndBattery() {
        // Sent sticky, so a receiver registered later by the service still gets it. Level 37 of
        // scale 50 is 37 * 100 / 50 = 74 percent, unplugged, hence "Battery 74%".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        startLockscreenService();

        LockscreenActivity activity = screenOffShowsLockscreen();
        TextView time = (TextView) activity.findViewById(R.id.lockscreen_time);
        // Robolectric never reports the window visible, which is when a TextClock starts ticking.
        time.onVisibilityAggregated(true);
        assertFalse(time.getText().toString().isEmpty());
        TextCalendar date = (TextCalendar) activity.findViewById(R.id.lockscreen_date);
        // The expected prefix is DateUtils' weekday for now, followed by a comma and a space.
        String weekday = DateUtils.formatDateTime(app, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_WEEKDAY);
        assertTrue(date.getText().toString(), date.getText().toString().startsWith(weekday + ", "));
        TextBattery battery = (TextBattery) activity.findViewById(R.id.lockscreen_battery);
        assertEquals("Battery 74%", battery.getText().toString());
        // The ad slot holds the Application's ad view.
        android.view.ViewGroup adSlot = (android.view.ViewGroup) activity.findViewById(LockscreenResources.IdRes.lockscreen_ad);
        assertTrue(adSlot.getChildAt(0) instanceof com.qihoo.safe.common.lockscreen.ad.AdView);

        // Not sticky, so only already registered receivers see it. 50 of 100 on USB reads
        // "Charging 50%" once the looper is idled and the receiver runs.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Charging 50%", battery.getText().toString());

        // Unplugged: the battery state changes, then POWER_DISCONNECTED comes without extras.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // The disconnect intent carries no level, so the 50 comes from the battery-changed state
        // sent just before.
        assertEquals("Battery 50%", battery.getText().toString());
    }

    @Test
    public void dateIsShownInTheCalendarsOwnTimeZone() {
        // The device zone is saved and restored in finally, because TimeZone.setDefault changes
        // the zone for the whole JVM and every later test.
        TimeZone device = TimeZone.getDefault();
        // a day apart at any hour
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
        try {
            TextCalendar date = new TextCalendar(app);
            date.setTimeZone("Pacific/Pago_Pago");
            // The expected weekday is computed in the calendar's own zone, not the default zone
            // set above.
            String weekday = LocalDate.now(ZoneId.of("Pacific/Pago_Pago")).getDayOfWeek()
                    .getDisplayName(TextStyle.FULL, Locale.getDefault());
            assertTrue(date.getText().toString(), date.getText().toString().startsWith(weekday + ", "));
        } finally {
            TimeZone.setDefault(device);
        }
    }

    @Test
    public void stickyRestartWithoutIntentWaitsForTheAppsStart() {
        // The system restarts the killed service with no intent; the Application's start brings
        // the notification.
        LockscreenService service = Robolectric.buildService(LockscreenService.class).create().get();
        // Called directly with a null intent and START_FLAG_RETRY. The service must not fail on
        // the missing intent, must return START_STICKY and must not post a foreground
        // notification.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 1));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void swipeRightUnlocks() {
        startLockscreenService();
        LockscreenActivity activity = screenOffShowsLockscreen();
        // The screen goes back on after the lockscreen shows, before the swipe.
        screen(true);

        LockscreenView view = (LockscreenView) activity.findViewById(LockscreenResources.IdRes.lockscreen_view);
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // At mid-height: down at x 10, then five moves of 40 px, 10 ms apart, to x 210, and up at
        // 60 ms. This is a fast 200 px drag to the right.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10 + i * 40, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 210, y, 0));
        // The unlock finishes only after the scroll animation ends, so the looper and the scroll
        // must be advanced before checking.
        settleScroll(view, activity);

        assertTrue(activity.isFinishing());
        assertFalse(manager.isShown());
    }

    @Test
    public void swipeOverSecureKeyguardAsksForUnlockFirst() {
        startLockscreenService();
        LockscreenActivity activity = screenOffShowsLockscreen();
        // A locked, secure keyguard means the swipe alone cannot dismiss it.
        keyguard.setKeyguardLocked(true);
        keyguard.setIsKeyguardSecure(true);

        LockscreenView view = (LockscreenView) activity.findViewById(LockscreenResources.IdRes.lockscreen_view);
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // One 290 px move in 100 ms, then release 900 ms later at the same x. The drag is slow,
        // yet it still ends far enough right to close the lockscreen.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 300, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 300, y, 0));
        settleScroll(view, activity);

        assertTrue(activity.isFinishing());
        // Instead of just closing, the lockscreen starts UnlockActivity. It stays open while the
        // keyguard is locked and finishes as soon as the shadow reports it unlocked, with no
        // further call.
        Intent unlock = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnlockActivity.class.getName(), unlock.getComponent().getClassName());
        Activity unlockActivity = Robolectric.buildActivity(UnlockActivity.class, unlock).setup().get();
        assertFalse(unlockActivity.isFinishing());
        keyguard.setKeyguardLocked(false);
        assertTrue(unlockActivity.isFinishing());
    }

    @Test
    public void shortSwipeSpringsBackAndSystemUnlockClosesLockscreen() {
        startLockscreenService();
        LockscreenActivity activity = screenOffShowsLockscreen();
        screen(true);

        LockscreenView view = (LockscreenView) activity.findViewById(LockscreenResources.IdRes.lockscreen_view);
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A 30 px drag over 500 ms, released a second later. It is too short to unlock, so the
        // view scrolls back to x 0 and the activity stays.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 40, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 40, y, 0));
        settleScroll(view, activity);
        assertFalse(activity.isFinishing());
        assertEquals(0, view.getScrollX());

        // The system keyguard went away (USER_PRESENT): the lockscreen hides too.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // The broadcast reaches the receiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(manager.isShown());
    }

    @Test
    public void cameraFlingOpensCamera() {
        startLockscreenService();
        LockscreenActivity activity = screenOffShowsLockscreen();
        screen(true);

        View shortcut = activity.findViewById(LockscreenResources.IdRes.lockscreen_shortcut);
        long t = SystemClock.uptimeMillis();
        // A fling 220 px upward in 20 ms on the shortcut. The camera start is delayed: nothing
        // starts at once, and after one second of looper time the secure-camera action has been
        // started.
        shortcut.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        shortcut.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, -100, 0));
        shortcut.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 0, -200, 0));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(LockscreenActivity.ACTION_SECURE_CAMERA, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void startAfterUnlockOpensCameraOnlyOnceKeyguardIsDismissed() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // An explicit camera component. Only this component is compared later.
        Intent camera = new Intent().setComponent(new ComponentName("com.android.camera", "com.android.camera.Camera"));
        keyguard.setKeyguardLocked(true);
        keyguard.setIsKeyguardSecure(true);
        // With a secure, locked keyguard, startAfterUnlock goes through UnlockActivity. It holds
        // the camera intent until the keyguard reports unlocked, then starts it and finishes.
        UnlockActivity.startAfterUnlock(host, camera);

        Intent unlock = shadowOf(host).getNextStartedActivity();
        UnlockActivity unlockActivity = Robolectric.buildActivity(UnlockActivity.class, unlock).setup().get();
        assertNull(shadowOf(unlockActivity).getNextStartedActivity());
        keyguard.setKeyguardLocked(false);
        assertEquals(camera.getComponent(), shadowOf(unlockActivity).getNextStartedActivity().getComponent());
        assertTrue(unlockActivity.isFinishing());

        // Not locked: the camera starts at once.
        UnlockActivity.startAfterUnlock(host, camera);
        // The keyguard is now unlocked, so UnlockActivity starts the camera during its setup.
        unlockActivity = Robolectric.buildActivity(UnlockActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        assertEquals(camera.getComponent(), shadowOf(unlockActivity).getNextStartedActivity().getComponent());
    }

    @Test
    public void storeReferrerTurnsLockscreenOffAndStopsService() {
        // The controller is kept so that the service can be destroyed by hand at the end.
        ServiceController<LockscreenService> service = startLockscreenService();

        // The first referrer, with medium cpc, leaves the lockscreen as it is: no service is
        // started.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=facebook&utm_medium=cpc"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // The second referrer, with medium organic, starts a service. Running it turns the user
        // setting off and stops LockscreenService.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=Google-Play &utm_medium=organic"));
        shadowOf(Looper.getMainLooper()).idle();
        runService(nextService());
        assertFalse(new LockscreenSettings(app).isUserEnabled());
        assertEquals(LockscreenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Once stopped, screen-off shows nothing.
        service.destroy();
        screen(false);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ---------------------------------------------------------------------------------------
    // rules
    // ---------------------------------------------------------------------------------------

    @Test
    public void promptComesAtMostEveryThreeDays() {
        // First launch only records the time.
        assertFalse(LockscreenPrompter.shouldPromptLockscreen(app));
        // The second call prompts and records the time, so an immediate third call returns false.
        assertTrue(LockscreenPrompter.shouldPromptLockscreen(app));
        assertFalse(LockscreenPrompter.shouldPromptLockscreen(app));

        // Five minutes short of three days: a debuggable host prompts, other builds still wait.
        // That is why the expected value is the host's debug flag.
        long threeDays = TimeUnit.DAYS.toMillis(3);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("ask_lockscreen_enabling", System.currentTimeMillis() - threeDays + TimeUnit.MINUTES.toMillis(5)).apply();
        boolean debugHost = com.qihoo.safe.clonemaster.core.CoreConfig.isHostDebuggable();
        assertEquals(debugHost, LockscreenPrompter.shouldPromptLockscreen(app));
        // One millisecond past three days prompts on any build.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("ask_lockscreen_enabling", System.currentTimeMillis() - threeDays - 1).apply();
        assertTrue(LockscreenPrompter.shouldPromptLockscreen(app));
    }

    @Test
    public void storedStateSurvivesAndAnotherLockscreenDecidesOnlyOnce() {
        manager.getSettings().setUserEnabled(false);
        // A fresh LockscreenSettings reads the value written through the manager, so the setting
        // lives in storage, not only in that object.
        assertFalse(new LockscreenSettings(app).isUserEnabled());
        manager.getSettings().setUserEnabled(true);

        // Decided when the app started (ours was the only lock screen): a later one changes nothing.
        addOtherLockscreen();
        assertTrue(new LockscreenSettings(app).isMutualExcludeEnabled());

        // Deciding afresh with another lock screen present: ours stays off and never runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("lockscreen").apply();
        assertFalse(new LockscreenSettings(app).isSystemLockscreenEnabled());
        // Enabling still queues and runs the intermediate service, but no LockscreenService start
        // follows.
        manager.userEnableLockscreen();
        runService(nextService());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void screenOffWhileDisabledShowsNothing() {
        startLockscreenService();
        // The service is running but the setting is off, so screen-off must start nothing.
        manager.getSettings().setUserEnabled(false);
        screen(false);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(manager.isShown());
    }

    // ---------------------------------------------------------------------------------------

    private void addOtherLockscreen() {
        // Installs a package with a receiver for the LOCKSCREEN action. The settings count this as
        // another lockscreen being present, as
        // storedStateSurvivesAndAnotherLockscreenDecidesOnlyOnce shows.
        ComponentName other = new ComponentName("com.example.locker", "com.example.locker.Receiver");
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = other.getPackageName();
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = other.getPackageName();
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(other);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(other, new IntentFilter("com.qihoo.safe.common.lockscreen.LOCKSCREEN"));
    }

    private void screen(boolean on) {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(on);
        // Idling runs whatever the screen change posted to the main looper, so receivers have
        // acted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ServiceController<LockscreenService> startLockscreenService() {
        // Enabling goes through an intermediate service, and running it queues LockscreenService.
        // That service is built here by hand so the caller gets its controller. Its start in turn
        // queues HideNotifyService.
        manager.userEnableLockscreen();
        runService(nextService());
        Intent intent = nextService();
        assertEquals(LockscreenService.class.getName(), intent.getComponent().getClassName());
        ServiceController<LockscreenService> controller = Robolectric.buildService(LockscreenService.class, intent);
        // No flags, start id 1.
        controller.create().startCommand(0, 1);
        assertEquals(HideNotifyService.class.getName(), nextService().getComponent().getClassName());
        return controller;
    }

    private LockscreenActivity screenOffShowsLockscreen() {
        screen(false);
        // The screen-off receiver starts LockscreenActivity and marks the manager shown before the
        // activity exists. The activity is then built from that intent, and the looper idled so
        // that anything it posts runs before the check that it has not finished.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(LockscreenActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(manager.isShown());
        LockscreenActivity activity = Robolectric.buildActivity(LockscreenActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        return activity;
    }

    private void settleScroll(LockscreenView view, Activity activity) {
        // At most 200 frames of 16 ms, which is 3.2 s of looper time, stopping early once the
        // activity finishes. computeScroll is called each frame so that a scroll animation
        // advances between looper steps.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            view.computeScroll();
        }
    }

    private Intent nextService() {
        // Fails the test at once when no service start is queued, instead of returning null.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        return intent;
    }

    @SuppressWarnings("unchecked")
    private static Service runService(Intent intent) {
        try {
            // Builds whatever service class the intent names, so callers can run the intermediate
            // services without naming their type. An unknown class becomes an AssertionError.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
