// Stand-in for Firebase Crash Reporting (com.google.firebase.crash.FirebaseCrash): no crash server here, reports go to the device log.
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {
    private FirebaseCrash() {
    }

    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "report", throwable);
    }
}
