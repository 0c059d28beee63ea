/*
 * Shows a splash layout and, after a delay, moves on to either the guide page or the main page.
 * onResume reads a preference to choose between the guide runnable (2000 ms) and the main runnable
 * (4000 ms) and posts it to a main-thread handler. onPause removes whichever runnable that choice
 * selected, so leaving before the delay ends cancels the navigation. The main runnable opens
 * MainActivity directly when adsManager is null and otherwise calls the ads loader instead.
 * onCreate also starts a GMS install when GMS support is missing.
 */
package com.qihoo.safe.clonemaster;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.lorbevel.ads.Loader2;
import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.util.PluginAppHelper;
import com.qihoo.safe.clonemaster.util.PrefUtils;
import com.qihoo.safe.clonemaster.analytics.EventTracker;

public class SplashActivity extends AppCompatActivity {
    private Handler handler;
    private Loader2 adsManager;
    private boolean splashSkipped;
    private boolean showGuidePage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Bound to the main looper so that the posted runnables start activities on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        if (!PluginAppHelper.checkGmsSupported()) {
            PluginAppHelper.installGms(this, null, null);
        }
    }

    private Runnable toMainRunnable = new Runnable() {
        @Override
        public void run() {
            if (adsManager == null) {
                openMainPage();
            } else {
                adsManager.load(new Loader2.Request() {});
            }
        }
    };

    private Runnable toGuidePageRunnable = new Runnable() {
        @Override
        public void run() {
            openGuidePage();
        }
    };

    private void openGuidePage() {
        startActivity(new Intent(SplashActivity.this, GuidePageActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private void openMainPage() {
        startActivity(new Intent(SplashActivity.this, MainActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (splashSkipped) {
            openMainPage();
            finish();
        } else {
            EventTracker.INSTANCE.onScreen(EventTracker.Screen.SPLASH);
            // The preference defaults to true, so the guide page is shown when the flag has never
            // been written.
            showGuidePage = PrefUtils.getBooleanPref(SplashActivity.this, "pref_b_show_guide_page", true);
            if (showGuidePage) {
                handler.postDelayed(toGuidePageRunnable, 2000L);
            } else {
                handler.postDelayed(toMainRunnable, 4000L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // showGuidePage still holds the value chosen in the last onResume, so the runnable removed
        // here is the one that was posted.
        if (showGuidePage) {
            handler.removeCallbacks(toGuidePageRunnable);
        } else {
            handler.removeCallbacks(toMainRunnable);
        }
    }
}
