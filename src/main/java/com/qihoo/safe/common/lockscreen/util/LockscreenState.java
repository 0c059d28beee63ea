/*
 * Decides whether the lockscreen feature is on and stores the answer in the default shared
 * preferences under "lockscreen". On the first query it counts the installed packages that have
 * receivers for the LOCKSCREEN action. It enables the feature only if at most one such package
 * exists. Later calls just read the stored flag, so the decision is made once.
 */
package com.qihoo.safe.common.lockscreen.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LockscreenState {
  private static final String tag = LockscreenState.class.getSimpleName();

  private static Set<String> getLockscreenPackages(Context context) {
    // Collected into a set so that a package declaring several matching receivers counts only
    // once.
    List<ResolveInfo> lockscreens = context.getPackageManager().queryBroadcastReceivers(new Intent("com.qihoo.safe.common.lockscreen.LOCKSCREEN"), PackageManager.GET_META_DATA);
    Set<String> packages = new HashSet<>();
    if(null != lockscreens) {
      for(ResolveInfo info : lockscreens) {
        packages.add(info.activityInfo.packageName);
      }
    }
    return packages;
  }

  private static boolean isOnlyLockscreen(Context context) {
    Set<String> packages = getLockscreenPackages(context);
    // Zero or one package both count as the only lockscreen; two or more disable the feature.
    if(packages.size() > 1) {
      LockscreenLog.debugFormat(tag, "Disabled due to other existing lockscreen: %s <%s>", packages, context.getPackageName());
      return false;
    }
    return true;
  }

  public static boolean isLockscreenEnabled(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    if(!prefs.contains("lockscreen")) {
      prefs.edit()
          .putBoolean("lockscreen", isOnlyLockscreen(context))
          .apply();
    }

    boolean enabled = prefs.getBoolean("lockscreen", true);
    LockscreenLog.debugFormat(tag, "Lockscreen enabled? %b", enabled);
    return enabled;
  }
}
