// Stand-in for the engine's stub process, which loads a clone's APK into a host process and runs its code there (not rebuilt): this starts the clone's launch intent through the system and reports the activity callbacks to the watchers.
package com.qihoo.safe.clonemaster.core.am;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.qihoo.safe.clonemaster.core.CoreConfig;
import com.qihoo.safe.clonemaster.core.core.PluginExtras;
import com.qihoo.safe.clonemaster.core.util.CrashActions;
import com.qihoo.safe.clonemaster.core.util.Logger;

class ClonedProcessLauncher {
    private static final String TAG = "ClonedProcessLauncher";

    static void start(Context context, Intent intent, ActivityInfo info, ProcessRecord record) {
        Intent launch = new Intent(intent);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName component = new ComponentName(info.packageName, info.name);
        try {
            context.startActivity(launch);
        } catch (RuntimeException e) {
            Logger.error(TAG, "start failed: %s", e, launch);
            Intent crash = new Intent(CrashActions.ACTION_CRASH);
            crash.setPackage(CoreConfig.getPluginPackageName());
            crash.putExtra(PluginExtras.EXTRA_PACKAGE, info.packageName);
            crash.putExtra(PluginExtras.EXTRA_PROCESS_NAME, record.processName);
            Bundle bundle = new Bundle();
            bundle.putSerializable(PluginExtras.EXTRA_THROWABLE, new Throwable(e.toString()));
            crash.putExtra(PluginExtras.EXTRA_THROWABLE, bundle);
            context.sendBroadcast(crash);
            return;
        }
        ActivityManagerHelper.INSTANCE.notifyWatchers(ActivityManagerHelper.ACTIVITY_CREATED, component, record.userId);
        ActivityManagerHelper.INSTANCE.notifyWatchers(ActivityManagerHelper.ACTIVITY_RESUMED, component, record.userId);
    }
}
