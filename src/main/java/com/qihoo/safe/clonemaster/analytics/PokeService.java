package com.qihoo.safe.clonemaster.analytics;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the repeating alarm that EventTracker sets before Lollipop; each start is one poke.
 */
public class PokeService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        EventTracker.INSTANCE.onPoke();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
