/*
 * Settings screen with one switch for the pattern lock. The switch mirrors whether the pattern
 * stream can be opened in SecurityStore. Turning it on starts GestureLoginActivity in set mode and
 * rereads the store when that returns, so a cancelled setup flips the switch back off. Turning it
 * off deletes the stored pattern at once.
 */
package com.qihoo.safe.clonemaster.engineering;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.analytics.EventTracker;
import com.qihoo.safe.clonemaster.core.util.Logger;
import com.qihoo.safe.clonemaster.util.SecurityStore;

import java.io.IOException;
import java.io.InputStream;

/**
 * Settings: turns the pattern lock on (setting a new pattern) or off.
 */
public class SettingsActivity extends AppCompatActivity {
    private static final String TAG = SettingsActivity.class.getSimpleName();
    /**
     * Request code that onActivityResult matches to the set-pattern screen.
     */
    private static final int REQUEST_SET_PATTERN = 2;

    private SwitchCompat patternLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        patternLock = (SwitchCompat) findViewById(R.id.pattern_lock);
        // The initial state comes from whether the pattern stream exists.
        patternLock.setChecked(hasPattern());
        patternLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isChecked already holds the new state when the click listener runs, so checked
                // means the user has just turned the lock on.
                if (patternLock.isChecked()) {
                    startActivityForResult(GestureLoginActivity.createSetIntent(SettingsActivity.this),
                            REQUEST_SET_PATTERN);
                } else {
                    SecurityStore.getInstance(SettingsActivity.this).delete(GestureLoginActivity.STREAM_NAME);
                    EventTracker.INSTANCE.onGesturePassword(false);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventTracker.INSTANCE.onScreen(EventTracker.Screen.SETTINGS);
    }

    private boolean hasPattern() {
        try {
            InputStream in = SecurityStore.getInstance(this).openStream(GestureLoginActivity.STREAM_NAME);
            if (in != null) {
                // The stream is opened only to test that it exists and is closed straight away.
                in.close();
                return true;
            }
        } catch (IOException e) {
            // A read error counts as no pattern, so the switch shows off.
            Logger.warn(TAG, "hasPattern: " + e);
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SET_PATTERN) {
            boolean set = resultCode == RESULT_OK;
            // Set from the store rather than from the result code, so the switch matches what is
            // actually saved.
            patternLock.setChecked(hasPattern());
            // Only a new pattern that was stored is reported; a cancel sends no event.
            if (set) {
                EventTracker.INSTANCE.onGesturePassword(true);
            }
        }
    }
}
