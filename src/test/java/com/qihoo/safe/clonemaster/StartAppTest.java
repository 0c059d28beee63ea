/*
 * Walks the app from its launcher activity across at most six screens and saves a numbered PNG of
 * each, including the pages and taps made along the way. The test loop builds each activity from
 * the intent the previous one started, takes a shot, and asks follow for the next intent. follow
 * acts on a screen only after looper time alone starts nothing. shot numbers every file with the
 * shared shots counter, so the final check only needs one picture to have been written.
 */
package com.qihoo.safe.clonemaster;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The README's start command: starts the manifest's launcher activity in Robolectric, follows each
 * activity it starts (advancing the main looper past the delays; where a screen waits for the
 * user, it pages through its pager and taps its button) and writes a PNG of each screen to
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {
    /**
     * Relative to the working directory; created at the start of the test, before any shot writes
     * into it.
     */
    private final File dir = new File("target/screens");
    /**
     * Incremented after formatting, so the first file is numbered 00; it also counts pictures for
     * the final assertion.
     */
    private int shots;

    @Test
    public void startFollowsEachScreen() throws Exception {
        dir.mkdirs();
        // Limiting the query to the app's own package keeps launcher entries of other installed
        // packages out of found.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // setClassName changes launch itself and returns it, so next is the same intent made
        // explicit; with no launcher entry, get(0) throws.
        Intent next = launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        // Ends when follow returns null; the cap of six stops screens that keep starting each
        // other.
        for (int screen = 0; next != null && screen < 6; screen++) {
            // asSubclass throws ClassCastException if the component is not an Activity; setup()
            // runs through resume and makes the window visible before the first shot.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shot(activity, "");
            next = follow(activity);
        }
        assertTrue(shots >= 1);
    }

    private Intent follow(Activity activity) throws Exception {
        // Runs every main-looper task due within six seconds of virtual time, such as a delayed
        // hand-off.
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            return next;
        }
        // Page 0 was already captured by the caller, so the loop starts at 1; with three pages it
        // writes -page1 and -page2.
        ViewPager pager = find(activity.getWindow().getDecorView(), ViewPager.class);
        if (pager != null && pager.getAdapter() != null) {
            for (int i = 1; i < pager.getAdapter().getCount(); i++) {
                // false skips the scroll animation so the page is current at once; idling then
                // runs what the change posted.
                pager.setCurrentItem(i, false);
                ShadowLooper.idleMainLooper();
                shot(activity, "-page" + i);
            }
        }
        Button button = find(activity.getWindow().getDecorView(), Button.class);
        if (button != null) {
            button.performClick();
            shot(activity, "-tapped");
            // Advances again so a delay started by the click can elapse before the
            // started-activity check.
            ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Depth-first and pre-order, so the first match in tree order wins; a Button must also have a
     * click listener, while other types only need to be shown.
     */
    private <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown() && (!(view instanceof Button) || view.hasOnClickListeners())) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void shot(Activity activity, String suffix) throws Exception {
        View view = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, which an unlaid-out decor view would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // With shots 3, MainActivity and "-tapped" this gives 03-MainActivity-tapped.png.
        File file = new File(dir, String.format("%02d-%s%s.png", shots++, activity.getClass().getSimpleName(), suffix));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
