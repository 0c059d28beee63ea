/*
 * Gives the screens per-clone facts and the user's changes to each clone. getPluginInfo joins
 * ContextHolder's package info with the clone's install record. The label and icon getters read
 * files in the clone's host plugin directory and fall back to the caller's defaults, while the
 * setters write or delete those same files. Listeners get markPluginReady posted to the main
 * thread. One instance is kept per application context.
 */
package com.qihoo.safe.clonemaster.core.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.safe.clonemaster.core.core.PluginEnvironment;
import com.qihoo.safe.clonemaster.core.runtime.ContextHolder;
import com.qihoo.safe.clonemaster.core.util.Logger;
import com.qihoo.safe.clonemaster.core.utils.IntentHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Per-clone information for the screens: state, custom label and icon, and the listeners told when
 * the clone list is ready.
 */
public class PluginManager {

    /** Told once the clone list can be read. */
    public interface PluginListener {
        void markPluginReady();
    }

    public static class PluginInfo {
        public String packageName;
        /** The clone's APK copy is there, so it can start. */
        public boolean enabled;
        /** The clone runs as 64-bit only. */
        public boolean bit64Only;
        /** The clone uses Play Games services. */
        public boolean requestPlayGames;
        /** The clone is kept private. */
        public boolean isPrivate;
    }

    private static final String PLAY_GAMES_APP_ID = "com.google.android.gms.games.APP_ID";
    private static final String TAG = PluginManager.class.getSimpleName();
    private static final String LABEL_FILE = "custom_label";
    private static final String ICON_FILE = "custom_icon.png";

    private static PluginManager instance;

    private final Context context;
    private final List<PluginListener> listeners = new CopyOnWriteArrayList<PluginListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized PluginManager getInstance(Context context) {
        // Falls back to the given context when getApplicationContext returns null.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Contexts are compared by reference, so a different application context replaces the
        // instance, and the old listener list goes with it.
        if (instance == null || instance.context != app) {
            instance = new PluginManager(app);
        }
        return instance;
    }

    private PluginManager(Context context) {
        this.context = context;
    }

    /** The clone's information, or null when the package is not a clone. */
    public PluginInfo getPluginInfo(String packageName) {
        ContextHolder holder = ContextHolder.getInstance();
        // Package info is fetched only for installed packages, and both it and the install record
        // must exist, or the result is null.
        PackageInfo packageInfo = holder.isInstalled(packageName) ? holder.getPackageInfo(packageName, 0) : null;
        Properties record = holder.getInstallRecord(packageName);
        if (packageInfo == null || record == null) {
            return null;
        }
        PluginInfo info = new PluginInfo();
        info.packageName = packageName;
        info.enabled = holder.isPackageAvailable(packageName, true);
        // Flags are kept as a decimal string; a missing key reads as 0, and a value that is not a
        // number throws NumberFormatException.
        int flags = Integer.parseInt(record.getProperty("flags", "0"));
        // Because of short-circuiting, checkApk opens and scans the APK only when the record's
        // 64-bit flag is clear.
        info.bit64Only = (flags & ContextHolder.FLAG_64BIT) != 0
                || Bit64Support.checkApk(packageInfo.applicationInfo.sourceDir);
        Bundle metaData = packageInfo.applicationInfo.metaData;
        // Only the presence of the meta-data key counts; its value is not checked.
        info.requestPlayGames = metaData != null && metaData.containsKey(PLAY_GAMES_APP_ID);
        // parseBoolean gives false for anything but "true" in any case, including a missing key.
        info.isPrivate = Boolean.parseBoolean(record.getProperty("private", "false"));
        return info;
    }

    /** The listener hears markPluginReady from the main thread once the clones are read. */
    public void addListener(final PluginListener listener) {
        listeners.add(listener);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The result is unused; the call is made for whatever getInstance does before the
                // listener is told.
                ContextHolder.getInstance();
                // A listener removed before the posted task runs is not told.
                if (listeners.contains(listener)) {
                    listener.markPluginReady();
                }
            }
        });
    }

    public void removeListener(PluginListener listener) {
        listeners.remove(listener);
    }

    /** The user's label for the clone, else the given one. */
    public CharSequence getLabel(String packageName, CharSequence defaultLabel) {
        File file = new File(PluginEnvironment.getHostPluginDir(packageName), LABEL_FILE);
        if (file.isFile()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[256];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    // The whole file is decoded as UTF-8 to match setCustomLabel; an empty file
                    // gives an empty label, not the default.
                    return out.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // On a read failure the default label is returned.
                Logger.error(TAG, "getLabel failed: %s", e, packageName);
            }
        }
        return defaultLabel;
    }

    /** The user's icon for the clone (a BitmapDrawable), else the given one. */
    public Drawable getIcon(String packageName, Drawable defaultIcon) {
        File file = new File(PluginEnvironment.getHostPluginDir(packageName), ICON_FILE);
        // decodeFile gives null for a file it cannot decode, so the default icon is used.
        Bitmap bitmap = file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
        return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : defaultIcon;
    }

    /** Keeps the user's label for the clone; null restores the app's own. */
    public void setCustomLabel(String packageName, String label) {
        File file = new File(PluginEnvironment.getHostPluginDir(packageName), LABEL_FILE);
        if (label == null) {
            // Deleting the file makes getLabel fall back to the given label again.
            IntentHelper.delete(file);
            return;
        }
        try {
            // FileOutputStream does not create parent directories, so the plugin directory is made
            // first.
            IntentHelper.makeDirs(file.getParentFile());
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(label.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Failures are only logged; the caller is not told.
            Logger.error(TAG, "setCustomLabel failed: %s", e, packageName);
        }
    }

    /** Keeps the user's icon for the clone; null restores the app's own. */
    public void setCustomIcon(String packageName, Bitmap icon) {
        File file = new File(PluginEnvironment.getHostPluginDir(packageName), ICON_FILE);
        if (icon == null) {
            IntentHelper.delete(file);
            return;
        }
        try {
            IntentHelper.makeDirs(file.getParentFile());
            OutputStream out = new FileOutputStream(file);
            try {
                // PNG is lossless, so the quality of 100 has no effect on the output.
                icon.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.error(TAG, "setCustomIcon failed: %s", e, packageName);
        }
    }
}
