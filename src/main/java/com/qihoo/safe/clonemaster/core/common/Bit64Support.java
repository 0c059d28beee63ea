package com.qihoo.safe.clonemaster.core.common;

import android.os.Build;

import com.qihoo.safe.clonemaster.core.runtime.Install64Status;
import com.qihoo.safe.clonemaster.core.util.Logger;

import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 64-bit questions: the device, the 64-bit support package, and an APK's native code.
 */
public class Bit64Support {
    private static final String TAG = Bit64Support.class.getSimpleName();

    public static boolean isDeviceSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.SUPPORTED_64_BIT_ABIS != null
                && Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }

    /** Clones can run as 64-bit: a 64-bit device with the support package installed. */
    public static boolean isAvailable() {
        return isDeviceSupported() && Install64Status.isInstalled();
    }

    /**
     * True when the APK's native libraries are for 64-bit ABIs only, so a 32-bit process cannot
     * load it. An APK without native code, or that cannot be read, is not 64-bit only.
     */
    public static boolean checkApk(String path) {
        if (path == null) {
            return false;
        }
        boolean has64 = false;
        boolean has32 = false;
        ZipFile zip = null;
        try {
            zip = new ZipFile(path);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (!name.startsWith("lib/") || !name.endsWith(".so")) {
                    continue;
                }
                String abi = name.substring(4, Math.max(4, name.indexOf('/', 4)));
                if (abi.equals("arm64-v8a") || abi.equals("x86_64") || abi.equals("mips64")) {
                    has64 = true;
                } else {
                    has32 = true;
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "checkApk cannot read %s: %s", path, e);
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (Exception ignored) {
                }
            }
        }
        return has64 && !has32;
    }
}
