/*
 * Defines matchers that each tie one package name to a test on that package's declared activities,
 * and keeps one shared instance of each in a static list. A caller uses getPackageNames to see
 * which package a filter concerns and matches to test a PackageInfo. matches sees activities only
 * when the PackageInfo was fetched with activity info requested; otherwise the activities array is
 * null and every filter answers false.
 */
package com.qihoo.safe.clonemaster.appchooser.packages;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A filter that matches certain packages from the app list.
 */
public abstract class PackageFilter {

    /**
     * Each subclass constructor adds exactly one name here.
     */
    public Set<String> packageNames;

    public Set<String> getPackageNames() {
        return packageNames;

    }

    public abstract boolean matches(PackageInfo packageInfo);

    protected PackageFilter() {
        packageNames = new HashSet<String>();
    }

    public static List<PackageFilter> getFilters() {
        // Return a copy of the filter list
       return new ArrayList<PackageFilter>(filters);
    }

    /**
     * This initializer must stay above the static block, because static initializers run in text
     * order and the block adds to this list.
     */
    private static List<PackageFilter> filters = new ArrayList<PackageFilter>();

    static {
        filters.add(new TwitterFilter());
        filters.add(new WeChatFilter());
        filters.add(new EvernoteFilter());
    }

    public static final class TwitterFilter extends PackageFilter{
        private static final String TWITTER_PACKAGE_NAME = "com.twitter.android";
        private static final String TWITTER_LOGIN_ACTIVITY = "com.twitter.sdk.android.core.identity.OAuthActivity";

        /**
         * Runs after the base constructor, so packageNames already exists.
         */
        public TwitterFilter() {
            packageNames.add(TWITTER_PACKAGE_NAME);
        }

        @Override
        public boolean matches(PackageInfo packageInfo) {
            ActivityInfo[] activities = packageInfo.activities;
            if (activities != null) {
                for (ActivityInfo activityInfo : packageInfo.activities) {
                    // An exact match on the fully qualified activity name; null entries in the
                    // array are skipped.
                    if(activityInfo != null && TWITTER_LOGIN_ACTIVITY.equals(activityInfo.name)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public static final class WeChatFilter extends PackageFilter {

        private static final String WECHAT_PACKAGE_NAME = "com.tencent.mm";

        // Matches any activity whose name ends with this suffix
        private static final String WECHAT_LOGIN_ACTIVITY_SUFFIX = "WXEntryActivity";

        public WeChatFilter() {
            packageNames.add(WECHAT_PACKAGE_NAME);
        }

        @Override
        public boolean matches(PackageInfo packageInfo) {
            ActivityInfo[] activities = packageInfo.activities;
            if (activities != null) {
                for (ActivityInfo activityInfo : packageInfo.activities) {
                    if(activityInfo != null) {
                        String activityName = activityInfo.name;
                        // A null activity name is skipped instead of throwing, and the first match
                        // ends the scan.
                        if(activityName != null && activityName.endsWith(WECHAT_LOGIN_ACTIVITY_SUFFIX)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }


    public static final class EvernoteFilter extends PackageFilter {

        private static final String EVERNOTE_PACKAGE_NAME = "com.evernote";
        private static final String EVERNOTE_LOGIN_ACTIVITY = "com.evernote.client.android.login.EvernoteLoginActivity";

        public EvernoteFilter() {
            packageNames.add(EVERNOTE_PACKAGE_NAME);
        }

        @Override
        public boolean matches(PackageInfo packageInfo) {
            ActivityInfo[] activities = packageInfo.activities;
            if (activities != null) {
                for (ActivityInfo activityInfo : packageInfo.activities) {
                    // The same exact-name test as the first filter, against a different activity
                    // name.
                    if(activityInfo != null && EVERNOTE_LOGIN_ACTIVITY.equals(activityInfo.name)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
