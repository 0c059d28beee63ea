/*
 * Maps an integer type code to one of three AppProvider implementations, each built with the
 * application context rather than the caller's context.
 */
package com.qihoo.safe.clonemaster.appchooser;

import android.content.Context;

import com.qihoo.safe.clonemaster.appchooser.apk.ApkFileRepo;
import com.qihoo.safe.clonemaster.appchooser.installed.InstalledAppRepo;
import com.qihoo.safe.clonemaster.appchooser.packages.PackageWatcher;

public class RepoFactory {

    public static AppProvider createRepo(Context context, int type) {
        // The providers keep this context and register receivers on it, so each gets the
        // application context instead of the caller's, which may be an Activity.
        context = context.getApplicationContext();

        // 0: package watcher, 1: APK files in Downloads, 2: installed apps
        switch (type) {
            case 0:
                return new PackageWatcher(context);
            case 1:
                return new ApkFileRepo(context);
            case 2:
                return new InstalledAppRepo(context);
            default:
                // Any other code, such as 3 or -1, fails at once with an unchecked exception.
                throw new RuntimeException("Illegal repo: " + type);
        }
    }
}
