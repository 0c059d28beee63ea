/*
 * Pairs an App with a package name, both public fields set by the constructor.
 */
package com.qihoo.safe.clonemaster.model;

import com.qihoo.safe.clonemaster.appchooser.App;

public class AppItem {
    public String packageName;
    public App app;

    public AppItem(App app, String pkg) {
        packageName = pkg;
        this.app = app;
    }
}
