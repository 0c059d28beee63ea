/*
 * Receives an install broadcast, takes its "referrer" string extra and forwards it to the event
 * tracker.
 */
package com.qihoo.safe.clonemaster.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.qihoo.safe.clonemaster.analytics.EventTracker;
import com.qihoo.safe.clonemaster.core.util.Logger;

public class InstallReferrerReceiver extends BroadcastReceiver {
    private static final String TAG = InstallReferrerReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stays null when the intent carries no extras, and null is still forwarded.
        String referrer = null;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            referrer = extras.getString("referrer");
        }
        Logger.debug(TAG, "onReceive: " + intent + ", referrer: " + referrer);

        EventTracker.INSTANCE.onInstallReferrer(referrer);
    }
}
