package com.qihoo.safe.clonemaster.core;

import android.content.Context;

import com.qihoo.safe.clonemaster.core.runtime.ContextHolder;
import com.qihoo.safe.clonemaster.core.util.Logger;

/**
 * Reacts to the 64-bit support package being installed beside this app.
 */
public class HostSupport {
    private static final String TAG = HostSupport.class.getSimpleName();
    private static final HostSupport instance = new HostSupport();

    public static HostSupport getInstance() {
        return instance;
    }

    /** Re-reads the clones, whose 64-bit state depends on the support package. */
    public void onHost64Installed(Context context) {
        Logger.info(TAG, "onHost64Installed: %s", CoreConfig.getBit64PackageName());
        ContextHolder.getInstance().refreshPackages();
    }
}
