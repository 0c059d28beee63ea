/*
 * Decides whether to ask the user to enable the lock screen, at most once per interval of one
 * minute on a debuggable host and three days otherwise. The last prompt time is kept in default
 * shared preferences. The very first call only records 0 and returns false. A later call past the
 * interval stamps the current time and then prompts only if lock screen settings exist and report
 * the system lock screen enabled.
 */
package com.qihoo.safe.clonemaster.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.qihoo.safe.clonemaster.core.CoreConfig;
import com.qihoo.safe.clonemaster.core.util.Logger;
import com.qihoo.safe.common.lockscreen.LockscreenManager;
import com.qihoo.safe.common.lockscreen.config.LockscreenSettings;

import java.util.concurrent.TimeUnit;

public class LockscreenPrompter {
    private static final String TAG = LockscreenPrompter.class.getSimpleName();
    private static final long minPromptIntervalMs = CoreConfig.isHostDebuggable() ? TimeUnit.MINUTES.toMillis(1) : TimeUnit.DAYS.toMillis(3);

    public static boolean shouldPromptLockscreen(Context context) {
        boolean shouldPrompt = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Integer.MIN_VALUE marks a value that was never stored; after 0 is written, the next call
        // sees a huge gap from 0 and passes the interval check.
        long lastPrompt = sp.getLong("ask_lockscreen_enabling", Integer.MIN_VALUE);
        if (lastPrompt == Integer.MIN_VALUE) {
            Logger.debug(TAG, "first time launch");
            sp.edit().putLong("ask_lockscreen_enabling", 0).apply();
        } else {
            long now = System.currentTimeMillis();
            if (now - lastPrompt < minPromptIntervalMs) {
                Logger.debug(TAG, "too soon: %d < %d (last: %d)", now - lastPrompt, minPromptIntervalMs, lastPrompt);
            } else {
                // The stamp is written before the settings checks, so the interval restarts even
                // when no prompt results.
                sp.edit().putLong("ask_lockscreen_enabling", now).apply();
                final LockscreenSettings settings = LockscreenManager.getInstance().getSettings();
                if (settings == null) {
                    Logger.warn(TAG, "LockscreenControl == null");
                } else if (!settings.isSystemLockscreenEnabled()) {
                    Logger.debug(TAG, "isMutualExcludeEnabled == false");
                } else {
                    shouldPrompt = true;
                }
            }
        }
        return shouldPrompt;
    }
}
