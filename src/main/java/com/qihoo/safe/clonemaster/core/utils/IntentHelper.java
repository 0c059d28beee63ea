package com.qihoo.safe.clonemaster.core.utils;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.qihoo.safe.clonemaster.core.core.PluginExtras;

import java.io.File;

/**
 * Carries a clone's intent inside a host intent, and small file helpers.
 */
public class IntentHelper {

    /** Puts the target intent (and its activity info when known) into the container intent. */
    public static void attachTargetIntent(ActivityInfo targetInfo, Intent container, Intent target) {
        container.putExtra(PluginExtras.EXTRA_TARGET_INTENT, target);
        if (targetInfo != null) {
            container.putExtra(PluginExtras.EXTRA_TARGET_INFO, targetInfo);
        }
    }

    /** The intent attached by attachTargetIntent, or null. */
    public static Intent resolveTargetIntent(ClassLoader loader, Intent container) {
        if (container == null) {
            return null;
        }
        if (loader != null) {
            container.setExtrasClassLoader(loader);
        }
        try {
            return container.getParcelableExtra(PluginExtras.EXTRA_TARGET_INTENT);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String toDebugString(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            Object value;
            try {
                value = bundle.get(key);
            } catch (RuntimeException e) {
                value = "?";
            }
            sb.append(key).append('=').append(value instanceof Bundle ? toDebugString((Bundle) value) : value);
        }
        return sb.append('}').toString();
    }

    /** Creates the directory and its parents; true when it exists afterwards. */
    public static boolean makeDirs(File dir) {
        return dir != null && (dir.isDirectory() || dir.mkdirs());
    }

    /** Deletes a file or a whole directory tree; true when nothing is left. */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}
