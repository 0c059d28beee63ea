/*
 * Gives static access to host and plugin settings by forwarding each call to the single provider
 * installed through setProvider. setProvider must run before any getter, since every getter
 * dereferences the provider; a later call replaces it for all callers. Several names are built by
 * appending a suffix to what the provider returns.
 */
package com.qihoo.safe.clonemaster.core;

import android.content.ComponentName;
import android.support.annotation.NonNull;

/**
 * Static access to the configuration supplied by the host.
 */
public class CoreConfig {

    private static CoreConfigProvider provider;

    /** Supplies host and plugin information. */
    public interface CoreConfigProvider {
        String getHostPackage();

        int getHostVersion();

        String getHostProcessName();

        String getProcessName();

        String getPluginProcessName();

        ComponentName getHostComponentName();

        ComponentName getPluginComponentName();

        boolean isHostDebug();

        boolean isPluginDebug();

        boolean handleCrash(String packageName, boolean isActive, Throwable throwable);

    }

    public static void setProvider(@NonNull CoreConfigProvider newProvider) {
        provider = newProvider;
    }

    @NonNull
    public static String getCoreProcessName() {
        // Example: a host process name "app" gives "app.core".
        return provider.getHostProcessName() + ".core";
    }

    @NonNull
    public static String getPluginCoreProcessName() {
        // Built from the host package, whereas getCoreProcessName uses the host process name.
        return provider.getHostPackage() + ".core";
    }

    public static String getHostPackageName() {
        return provider.getHostPackage();
    }

    @NonNull
    public static String getPluginPackageName() {
        // Returns what the provider gives as the plugin process name.
        return provider.getPluginProcessName();
    }

    /** The 64-bit support package, which runs the clones that need 64 bits. */
    @NonNull
    public static String getBit64PackageName() {
        return provider.getPluginProcessName() + ".arm64";
    }

    public static boolean isCorePackage(String processName) {
        // True for either the host process name or the host package name, so a process named after
        // the package counts as core.
        return provider.getHostProcessName().equals(processName)
                || provider.getHostPackage().equals(processName);
    }

    @NonNull
    public static ComponentName getHostComponent() {
        return provider.getHostComponentName();
    }

    @NonNull
    public static ComponentName getPluginComponent() {
        return provider.getPluginComponentName();
    }

    public static boolean isHostDebuggable() {
        return provider.isHostDebug();
    }

    public static boolean isPluginDebuggable() {
        return provider.isPluginDebug();
    }

    public static int getVersion() {
        return provider.getHostVersion();
    }

    // Package-private, for use within this package only
    static CoreConfigProvider getProvider() {
        // Lets BootReceiver reach handleCrash, which has no static wrapper here.
        return provider;
    }

    @NonNull
    public static String getHostProcessName() {
        return provider.getHostProcessName();
    }

    @NonNull
    public static String getHostPackage() {
        return provider.getHostPackage();
    }

}
