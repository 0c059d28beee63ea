package com.qihoo.safe.clonemaster.util.iab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The billing broadcast receiver (also known as IabBroadcastReceiver): tells its listener that
 * the purchases changed, for whichever billing action it is registered.
 */
public class BillingReceiver extends BroadcastReceiver {

    public interface Listener {
        void onBroadcastReceived();
    }

    private final Listener listener;

    public BillingReceiver(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onBroadcastReceived();
        }
    }
}
