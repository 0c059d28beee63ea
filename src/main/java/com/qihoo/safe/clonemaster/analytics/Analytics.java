package com.qihoo.safe.clonemaster.analytics;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * The app's tunable settings: package lists, store link and ad thresholds. The values are the
 * built-in defaults below; no server supplies others.
 */
public enum Analytics {
    INSTANCE;

    /** Packages whose versions are attached to crash reports. */
    private static final List<String> MONITORED_PACKAGES = Arrays.asList(
            "com.google.android.gms", "com.google.android.gsf", "com.android.vending");
    /** System apps that may still be cloned. */
    private static final List<String> WHITELISTED_PACKAGES = Arrays.asList(
            "com.android.chrome", "com.google.android.gm", "com.google.android.youtube");
    private static final List<String> AD_COUNTRIES = Arrays.asList(
            "US", "GB", "CA", "AU", "DE", "FR");

    /** Packages sorted after the others when apps are installed together. */
    public HashSet<String> getPackageSet() {
        return new HashSet<>();
    }

    public HashSet<String> getMonitoredPackages() {
        return new HashSet<>(MONITORED_PACKAGES);
    }

    public List<String> getWhitelistedPackages() {
        return WHITELISTED_PACKAGES;
    }

    /** Extra recommendations appended to the built-in lists; none by default. */
    public List<String> getRecommendedGamePackages() {
        return Collections.emptyList();
    }

    public List<String> getRecommendedSocialPackages() {
        return Collections.emptyList();
    }

    /** Empty: the store's market: link for the 64-bit package is used. */
    public String getStoreUrl() {
        return "";
    }

    public List<String> getAdCountries() {
        return AD_COUNTRIES;
    }

    public int getLaunchTimeThreshold() {
        return 3;
    }

    public boolean isFirstLaunchAdDisabled() {
        return true;
    }

    public int getLaunchCounterThreshold() {
        return 3;
    }

    /** 8 hours between interstitials. */
    public int getAdCooldownSeconds() {
        return 8 * 60 * 60;
    }
}
