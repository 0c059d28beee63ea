/*
 * Reads and writes the user's lockscreen preference in the default shared preferences and combines
 * it with the system lockscreen state.
 */
package com.qihoo.safe.common.lockscreen.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.qihoo.safe.common.lockscreen.util.LockscreenLog;
import com.qihoo.safe.common.lockscreen.util.LockscreenState;

public class LockscreenSettings {
    private static final String TAG = LockscreenSettings.class.getSimpleName();

    private SharedPreferences preferences;
    private Context context;

    public LockscreenSettings(Context context) {
        // Holding the application context keeps this object from retaining an activity or other
        // shorter-lived context.
        this.context = context.getApplicationContext();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public boolean isUserEnabled() {
        // An absent key counts as enabled, so the user setting starts on until it is first
        // written.
        boolean enabled = preferences.getBoolean("lockscreen_user", true);
        LockscreenLog.debugFormat(TAG, "isUserEnabled? %b", enabled);
        return enabled;
    }

    public void setUserEnabled(boolean enabled) {
        LockscreenLog.debugFormat(TAG, "setUserEnabled: %b", enabled);
        preferences.edit()
                .putBoolean("lockscreen_user", enabled)
                .apply();
    }

    public boolean isSystemLockscreenEnabled() {
        return LockscreenState.isLockscreenEnabled(context);
    }

    public boolean isMutualExcludeEnabled() {
        boolean systemEnabled = isSystemLockscreenEnabled();
        boolean userEnabled = isUserEnabled();
        LockscreenLog.debugFormat(TAG, "mutualExcludeEnabled? %b, userEnabled? %b", systemEnabled, userEnabled);
        // True only when both the system lockscreen and the user setting are enabled.
        return systemEnabled && userEnabled;
    }
}
