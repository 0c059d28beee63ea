/*
 * Receives broadcasts sent to this receiver and only logs each intent's action through
 * LockscreenLog; it starts nothing and keeps no state.
 */
package com.qihoo.safe.common.lockscreen.keepalive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qihoo.safe.common.lockscreen.util.LockscreenLog;

public class BootStartupReceiver extends BroadcastReceiver {
  private static final String tag = BootStartupReceiver.class.getSimpleName();

  @Override
  public void onReceive(Context context, Intent intent) {
    LockscreenLog.debugFormat(tag, "onReceive: %s", intent.getAction());
  }
}
