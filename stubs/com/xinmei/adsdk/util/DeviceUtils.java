// Stand-in for the Xinmei ad SDK's device helper (com.xinmei.adsdk.util.DeviceUtils): reads the device's real values.
package com.xinmei.adsdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

public class DeviceUtils {

    public static String getAppName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /** The device's Android id; a device without one gets a random id kept in the SDK's preferences. */
    public static String getDuid(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }
        SharedPreferences prefs = context.getSharedPreferences("xinmei_sdk", Context.MODE_PRIVATE);
        String duid = prefs.getString("duid", null);
        if (duid == null) {
            duid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("duid", duid).apply();
        }
        return duid;
    }

    /** The app's key with the SDK: its package name. */
    public static String getAppKey(Context context) {
        return context.getPackageName();
    }

    public static String getCountry(Context context) {
        return context.getResources().getConfiguration().locale.getCountry();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getOsVersion(Context context) {
        return Build.VERSION.RELEASE;
    }

    /** Screen size in pixels, as "widthxheight". */
    public static String getScreenSize() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /** Lower-case hex MD5 of the UTF-8 text. */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
