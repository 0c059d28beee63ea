/*
 * Builds and broadcasts launcher requests to add or remove clone shortcuts, and queries the home
 * app's favorites provider to learn whether one already exists. getInstance keeps one helper bound
 * to the application context. The static getAuthority reads that cached instance, so it returns
 * null until getInstance has been called. hasShortcut finds shortcuts by the package extra that
 * getShortcutIntent writes into each shortcut's intent, so the two must stay in step.
 */
package com.qihoo.safe.clonemaster.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.qihoo.safe.clonemaster.LoadingActivity;
import com.qihoo.safe.clonemaster.analytics.EventTracker;
import com.qihoo.safe.clonemaster.core.core.HostProcessInfo;
import com.qihoo.safe.clonemaster.core.core.PluginExtras;
import com.qihoo.safe.clonemaster.core.runtime.ContextHolder;
import com.qihoo.safe.clonemaster.core.utils.IntentHelper;

/**
 * Launcher shortcuts to clones. A shortcut opens the clone through the loading screen and says
 * that it was launched from a shortcut.
 */
public class ShortcutHelper {
    private static final String TAG = ShortcutHelper.class.getSimpleName();
    private static final String ACTION_INSTALL = "com.android.launcher.action.INSTALL_SHORTCUT";
    private static final String ACTION_UNINSTALL = "com.android.launcher.action.UNINSTALL_SHORTCUT";

    private static ShortcutHelper instance;

    private final Context context;

    private ShortcutHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ShortcutHelper getInstance(Context context) {
        // The cached helper is replaced when the application context differs, so getAuthority
        // always uses the latest one.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ShortcutHelper(context);
        }
        return instance;
    }

    /**
     * The authority of the home app's settings provider, where its shortcuts are kept; null when
     * there is no home app or it has no such provider.
     */
    public static String getAuthority() {
        if (instance == null) {
            return null;
        }
        PackageManager pm = instance.context.getPackageManager();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // Resolves the current home activity; if nothing handles the home intent, there is no
        // provider to look for.
        ResolveInfo resolve = pm.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolve == null || resolve.activityInfo == null) {
            return null;
        }
        try {
            PackageInfo pi = pm.getPackageInfo(resolve.activityInfo.packageName, PackageManager.GET_PROVIDERS);
            if (pi.providers != null) {
                for (ProviderInfo provider : pi.providers) {
                    // The first provider whose authority ends in ".settings" wins; any lookup
                    // failure is logged and yields null.
                    if (provider.authority != null && provider.authority.endsWith(".settings")) {
                        return provider.authority;
                    }
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "getAuthority: " + e);
        }
        return null;
    }

    /** Whether the home app already holds a shortcut that opens this package's clone. */
    public static boolean hasShortcut(Context context, String authority, String packageName) {
        Uri uri = Uri.parse("content://" + authority + "/favorites?notify=true");
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"intent"},
                    "intent like ?", new String[]{"%" + PluginExtras.EXTRA_PACKAGE + "=" + packageName + ";%"}, null);
            // Any exception from the query counts as no shortcut, and the cursor is closed on
            // every path.
            return cursor != null && cursor.getCount() > 0;
        } catch (Exception e) {
            Logger.warn(TAG, "hasShortcut: " + e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** The intent the shortcut starts: the loading screen with the clone's launch intent. */
    public Intent getShortcutIntent(PackageInfo packageInfo, String label) {
        Intent loadingIntent = new Intent(context, LoadingActivity.class);
        loadingIntent.setAction(Intent.ACTION_MAIN);
        Intent launchIntent = ContextHolder.getInstance().getLaunchIntent(packageInfo.packageName);
        // Without a launch intent the loading screen gets no target intent, only the user,
        // package, label and launch-source extras.
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            IntentHelper.attachTargetIntent(null, loadingIntent, launchIntent);
        }
        loadingIntent.putExtra(PluginExtras.EXTRA_USER_ID, HostProcessInfo.getUserId());
        // This package extra is the value hasShortcut searches the launcher's stored intents for.
        loadingIntent.putExtra(PluginExtras.EXTRA_PACKAGE, packageInfo.packageName);
        loadingIntent.putExtra(PluginExtras.EXTRA_PACKAGE_LABEL, label);
        loadingIntent.putExtra(PluginExtras.LAUNCHED_FROM, EventTracker.LaunchSource.Shortcut.toString());
        // NEW_TASK lets the launcher start it outside any task; CLEAR_TOP drops activities above
        // an existing loading screen in its task.
        loadingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return loadingIntent;
    }

    public void addShortcut(PackageInfo packageInfo, String label, Bitmap icon) {
        Intent intent = new Intent(ACTION_INSTALL);
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, getShortcutIntent(packageInfo, label));
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
        if (icon != null) {
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        }
        // Asks the launcher not to add a second shortcut with the same name and intent.
        intent.putExtra("duplicate", false);
        context.sendBroadcast(intent);
    }

    public void removeShortcut(PackageInfo packageInfo, String label) {
        Intent intent = new Intent(ACTION_UNINSTALL);
        // The intent is rebuilt exactly as in addShortcut, with the same label, so the launcher
        // can match the shortcut it stored.
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, getShortcutIntent(packageInfo, label));
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
        context.sendBroadcast(intent);
    }
}
