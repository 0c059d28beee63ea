/*
 * Checks how the app moves from splash to guide or home, using Robolectric's paused main looper.
 * Virtual time moves only through advance, and each next screen is read from the intent the
 * activity shadow recorded. A boolean in the "clone_master" preferences picks the branch: unset
 * means a first run through the three-page guide, false means straight to home after a longer
 * wait. The rest checks the build flags and the gating of lock-screen ads across starts. It also
 * checks that install sources kept in "package_source" use the enum constant's name.
 */
package com.qihoo.safe.clonemaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.ads.AdManager;
import com.qihoo.safe.clonemaster.analytics.EventTracker;
import com.qihoo.safe.clonemaster.util.PluginAppHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartPathTest {
    /**
     * The test reads this key with default true, so an unset key counts as a first run.
     */
    private static final String GUIDE_PREF = "pref_b_show_guide_page";

    private static SharedPreferences startPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("clone_master", Context.MODE_PRIVATE);
    }

    private static void advance(long seconds) {
        // idleFor runs every task due within the window in virtual time; nothing actually sleeps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void firstRunGoesFromSplashThroughGuideToHomeAndClearsThePref() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Two seconds is enough on a first run; the later-run test shows that nothing has started
        // at two seconds there.
        advance(2);
        Intent toGuide = shadowOf(splash).getNextStartedActivity();
        assertNotNull("splash opens the guide on first run", toGuide);
        assertEquals(GuidePageActivity.class.getName(), toGuide.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        GuidePageActivity guide = Robolectric.buildActivity(GuidePageActivity.class, toGuide).setup().get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_pages);
        // The last page is index 2; jumping there without animation shows the start button.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();

        // Searches the pager's subtree for the first child Button whose own visibility is VISIBLE;
        // the pager itself is not tested.
        Button start = findVisibleButton(pager);
        assertNotNull("the last page shows the start button", start);
        assertEquals(guide.getString(R.string.guide_page_start_button), start.getText().toString());
        start.performClick();
        assertEquals(View.VISIBLE, guide.findViewById(R.id.creating).getVisibility());
        // The click shows the creating view, but the guide flag is cleared only when the delay
        // runs out.
        assertTrue("the guide stays until its delay ends", startPrefs().getBoolean(GUIDE_PREF, true));

        // Five seconds passes the guide's delay; only then is home started and the flag written
        // false.
        advance(5);
        Intent toHome = shadowOf(guide).getNextStartedActivity();
        assertNotNull("the guide opens the home screen", toHome);
        assertEquals(MainActivity.class.getName(), toHome.getComponent().getClassName());
        assertFalse(startPrefs().getBoolean(GUIDE_PREF, true));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void laterRunGoesFromSplashStraightToHome() {
        // commit writes at once, so the splash reads false when it is created.
        startPrefs().edit().putBoolean(GUIDE_PREF, false).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        advance(2);
        assertNull("a later run waits longer and skips the guide", shadowOf(splash).getNextStartedActivity());

        // Two more seconds, four in all, reach the later-run hand-off.
        advance(2);
        Intent toHome = shadowOf(splash).getNextStartedActivity();
        assertNotNull(toHome);
        assertEquals(MainActivity.class.getName(), toHome.getComponent().getClassName());
    }

    @Test
    public void splashLeftEarlyDoesNotNavigate() {
        org.robolectric.android.controller.ActivityController<SplashActivity> controller =
                Robolectric.buildActivity(SplashActivity.class).setup();
        // Pausing before the delay ends cancels the hand-off; three seconds is past the first-run
        // delay of two, yet nothing starts.
        controller.pause();
        advance(3);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    /** This is the 32-bit build: no 64-bit host plugin path; ads follow adsEnabled. */
    @Test
    public void buildFlagsMapHostPluginOffAndAdsOn() {
        assertFalse(BuildFlags.hostPluginEnabled);
        assertTrue(BuildFlags.adsEnabled);
        assertFalse("the 32-bit build never takes the 64-bit GMS path", PluginAppHelper.checkGmsSupported());

        // The first call counts as the first session and keeps the lock-screen ad off; the second
        // lets it follow adsEnabled.
        AdManager.INSTANCE.onAppStarted();
        assertFalse("no ads in the first session", AdManager.INSTANCE.isLockScreenAdEnabled());
        AdManager.INSTANCE.onAppStarted();
        assertTrue("later sessions follow the ads flag", AdManager.INSTANCE.isLockScreenAdEnabled());
    }

    @Test
    public void installSourceIsStoredInTheFormLaunchReadsBack() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences sources = context.getSharedPreferences("package_source", Context.MODE_PRIVATE);

        EventTracker.INSTANCE.onAppInstalled("com.example.game", EventTracker.AppCategory.AppGame);
        String stored = sources.getString("com.example.game", null);
        // valueOf throws unless the stored string is exactly a constant name, so this checks the
        // stored form, not just that something was stored.
        assertEquals(EventTracker.AppCategory.AppGame, EventTracker.AppCategory.valueOf(stored));

        EventTracker.INSTANCE.onAppUninstalled("com.example.game");
        // Uninstall removes the key rather than writing an empty value.
        assertFalse(sources.contains("com.example.game"));
    }

    private static Button findVisibleButton(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && child.getVisibility() == View.VISIBLE) {
                return (Button) child;
            }
            if (child instanceof ViewGroup) {
                Button found = findVisibleButton((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
