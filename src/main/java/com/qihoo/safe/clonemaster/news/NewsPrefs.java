/*
 * Decides whether the news feed is shown, using the device locale and flags in the default
 * SharedPreferences. The feed shows only when the locale's country is in the allowed set,
 * markFirstLaunchDone has cleared the first-launch flag, and the user toggle is on, which it is by
 * default. clear removes the three keys, so their defaults apply again.
 */
package com.qihoo.safe.clonemaster.news;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class NewsPrefs {
    // countries where the news feed may be shown
    private static final Set<String> usCountryCodes = new HashSet<String>();

    static {
        // Locale.US has country "US", the only entry, so any other country code makes the feed
        // unavailable.
        usCountryCodes.add(Locale.US.getCountry());
    }

    private static boolean isFirstLaunch(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so the feed counts as unavailable until markFirstLaunchDone writes
        // false.
        return sp.getBoolean("news_first_time", true);
    }

    public static void markFirstLaunchDone(Context context) {
        // commit blocks until the write is on disk, unlike the apply used by the other writers
        // here.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("news_first_time", false)
                .commit();
    }

    public static boolean isNewsUnavailable(Context context) {
        Configuration conf = context.getResources().getConfiguration();
        // Uses the configuration's primary locale; e.g. en_GB gives "GB", which is not in the set,
        // so the feed is unavailable.
        Locale locale = conf.locale;

        return !usCountryCodes.contains(locale.getCountry()) || isFirstLaunch(context);
    }

    public static boolean shouldShowNewsFeed(Context context) {
        // Both conditions must hold: availability first, then the user's choice.
        return !isNewsUnavailable(context) && isNewsUserEnabled(context);
    }

    public static void setNewsUserEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("news_user_enabled", enabled)
                .apply();
    }

    public static boolean isNewsUserEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("news_user_enabled", true);
    }

    /** Whether the home screen hides its banner. */
    public static boolean isBannerDisabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("news_banner_disabled", false);
    }

    /** Removes the news settings. */
    public static void clear(Context context) {
        // apply updates the in-memory values at once and writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .remove("news_first_time")
                .remove("news_user_enabled")
                .remove("news_banner_disabled")
                .apply();
    }
}
