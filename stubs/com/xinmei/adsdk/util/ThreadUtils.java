// Stand-in for the Xinmei ad SDK's thread helper (com.xinmei.adsdk.util.ThreadUtils), not served by any registry.
package com.xinmei.adsdk.util;

import android.os.Handler;
import android.os.HandlerThread;

public class ThreadUtils {
    private static Handler workHandler;

    /** One background thread shared by the SDK's requests. */
    public static synchronized Handler getWorkHandler() {
        if (workHandler == null) {
            HandlerThread thread = new HandlerThread("xinmei-work");
            thread.start();
            workHandler = new Handler(thread.getLooper());
        }
        return workHandler;
    }
}
