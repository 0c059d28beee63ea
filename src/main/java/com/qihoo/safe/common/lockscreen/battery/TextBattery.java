/*
 * Text view that shows the battery percentage and whether the device is charging, kept current by
 * a receiver registered only while the view is attached to a window. On attach, the sticky battery
 * intent returned by registration fills the text at once; later battery and power events refresh
 * it through the same update method.
 */
package com.qihoo.safe.common.lockscreen.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.qihoo.safe.common.lockscreen.LockscreenResources;

public class TextBattery extends AppCompatTextView {

    /**
     * Guards against registering or unregistering the receiver twice across repeated attach and
     * detach callbacks.
     */
    private boolean attached;

    public TextBattery(Context context) {
        super(context);
        init();
    }

    public TextBattery(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TextBattery(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!attached) {
            attached = true;
            Intent intent = registerBatteryReceiver();
            updateBattery(intent);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (attached) {
            unregisterBatteryReceiver();
            attached = false;
        }
    }

    private Intent registerBatteryReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // Passing the view's handler makes broadcasts arrive on its UI thread, so setText runs
        // there; the return value is the last sticky battery intent, or null if there is none.
        return getContext().registerReceiver(receiver, filter, null, getHandler());
    }

    private void unregisterBatteryReceiver() {
        getContext().unregisterReceiver(receiver);
    }

    private void updateBattery(Intent intent) {
        if (intent != null) {
            // any plugged power source (AC, USB, wireless) counts as charging
            boolean isCharging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) > 0;
            // Float division avoids integer truncation to zero; e.g. level 45, scale 100 gives
            // 0.45 * 100 = 45, while level 2, scale 3 gives 66.67, cast down to 66.
            int level = (int) ((float) intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) * 100);
            // The chosen string resource takes the percentage as its format argument.
            setText(getResources().getString(isCharging ? LockscreenResources.string.lockscreen_label_battery_charging : LockscreenResources.string.lockscreen_label_battery_uncharging, level));
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // POWER_CONNECTED and POWER_DISCONNECTED carry no battery extras: the sticky battery
            // intent, which the system updates first, is read for them.
            updateBattery(Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()) ? intent
                    : getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
        }
    };
}
