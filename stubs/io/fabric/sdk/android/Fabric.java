// Stand-in for Fabric (io.fabric.sdk.android.Fabric): starts once per process; there is no Fabric server here, and the kits (Crashlytics) work without it.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {
    private static boolean started;

    private Fabric() {
    }

    public static synchronized void with(Context context, Object... kits) {
        if (!started) {
            started = true;
            Log.i("Fabric", "started with " + kits.length + " kit(s) for " + context.getPackageName());
        }
    }
}
