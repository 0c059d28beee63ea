/*
 * Holds an install progress value for one package; toString formats with a fixed English locale,
 * so the output does not depend on the device locale.
 */
package com.qihoo.safe.clonemaster.model;

import java.util.Locale;

public class InstallProgress {
    public String packageName;
    public int progress;

    public InstallProgress(String packageName, int progress) {
        this.packageName = packageName;
        this.progress = progress;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "InstallProgress[%s,%d]", packageName, progress);
    }
}
