/*
 * Reads the "referrer" string from a broadcast's extras and takes its utm_source value from it. If
 * that value is in the disabling set, the lock screen is turned off through
 * LockscreenManager.userDisableLockscreen. A broadcast with no extras, no referrer, or an unlisted
 * source changes nothing.
 */
package com.qihoo.safe.common.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.qihoo.safe.common.lockscreen.util.LockscreenLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 *
 * 从 Google Play 下载有来源渠道信息，通过这个receiver来获取
 * 来源在列表中时关闭锁屏功能
 *
 */

public class InstallReferrerReceiver extends BroadcastReceiver {

    private static final String TAG = InstallReferrerReceiver.class.getSimpleName();
    /**
     * Entries must be lower case, because parseUtmSource lower-cases the value before the lookup.
     * A null result from parsing never matches, since HashSet.contains(null) is false here.
     */
    private static final Set<String> disablingSources = new HashSet<>(Arrays.asList("google-play"));

    @Override
    public void onReceive(Context context, Intent intent) {
        LockscreenLog.debugFormat(TAG, "onReceive: %s, %s", intent, intent.getExtras());
        String referrer = null;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            referrer = extras.getString("referrer");
        }
        LockscreenLog.debugFormat(TAG, "referrer: %s", referrer);
        if (referrer != null) {
            String utmSource = parseUtmSource(referrer);
            LockscreenLog.debugFormat(TAG, "utmSource: %s", utmSource);
            // Example: for the referrer "utm_source=Google-Play&utm_medium=organic", the parsed
            // value is "google-play", which matches and disables the lock screen.
            if (disablingSources.contains(utmSource)) {
                LockscreenLog.debug(TAG, "Disable lockscreen by INSTALL_REFERRER");
                LockscreenManager.getInstance().userDisableLockscreen();
            }
        }
    }

    private String parseUtmSource(String referrer) {
        try {
            // replace all whitespace to prevent cases like
            // "utm_source=google-play &utm_medium=organic"
            final String[] params = referrer.replaceAll("\\s+", "").split("&");
            for (String param : params) {
                // A pair such as "utm_source=" splits to a single element and is skipped. For
                // "utm_source=a=b" only "a" is used. The first utm_source pair found wins.
                final String[] keyValue = param.split("=");
                if (keyValue.length >= 2 && "utm_source".equals(keyValue[0])) {
                    String value = keyValue[1];
                    if (value != null) {
                        value = value.toLowerCase();
                    }
                    return value;
                }
            }
        } catch (Exception e) {
            // On any exception while parsing, the method falls through and returns null, the same
            // result as when no utm_source is found.
            LockscreenLog.error(TAG, "Error parsing Referrer", e);
        }
        return null;
    }
}
