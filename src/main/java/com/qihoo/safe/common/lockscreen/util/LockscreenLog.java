/*
 * Wraps android.util.Log so that every message is tagged with the "Lockscreen." prefix and is
 * written only while a shared static switch is on. The formatting variants use an English locale,
 * so the output does not change with the device language.
 */
package com.qihoo.safe.common.lockscreen.util;

import android.util.Log;

import java.util.Locale;

public class LockscreenLog {
  /**
   * Starts from whether the system allows verbose logging for the tag "360TDC"; setEnabled
   * overrides it at runtime.
   */
  private static boolean enabled = Log.isLoggable("360TDC", Log.VERBOSE);

  public static void setEnabled(boolean enabled) {
    LockscreenLog.enabled = enabled;

    // Logged after the assignment, so turning logging off prints nothing here.
    debug("LOG", "enable log: " + enabled);
  }

  public static void debug(String tag, String msg) {
    if(enabled)
      Log.d("Lockscreen." + tag, msg);
  }

  public static void debugFormat(String tag, String format, Object... args) {
    if(enabled)
      Log.d("Lockscreen." + tag, String.format(Locale.ENGLISH, format, args));
  }

  public static void error(String tag, String msg, Throwable e) {
    if(enabled)
      Log.e("Lockscreen." + tag, msg, e);
  }

  public static void warn(String tag, String msg) {
    if(enabled)
      Log.w("Lockscreen." + tag, msg);
  }

  public static void warnFormat(String tag, String format, Object... args) {
    if(enabled)
      Log.w("Lockscreen." + tag, String.format(Locale.ENGLISH, format, args));
  }

  public static void warnWithThrowable(String tag, String msg, Throwable e) {
    if(enabled)
      Log.w("Lockscreen." + tag, msg, e);
  }
}
