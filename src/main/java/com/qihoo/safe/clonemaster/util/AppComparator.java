/*
 * Orders apps for display. Apps whose package is not in the analytics package set come first, and
 * within each group labels are ordered by a locale-aware Collator.
 */
package com.qihoo.safe.clonemaster.util;

import com.qihoo.safe.clonemaster.appchooser.App;
import com.qihoo.safe.clonemaster.analytics.Analytics;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashSet;

public class AppComparator {
    /**
     * Loaded on the first comparison and then reused for the rest of the process, so later changes
     * to the analytics set are not picked up.
     */
    private static HashSet<String> sCachedPackages;
    public static final Comparator<App> COMPARATOR = new Comparator() {
        private final Collator collator = Collator.getInstance();

        public int compare(Object o1, Object o2) {
            return this.compareApps((App) o1, (App) o2);
        }

        public int compareApps(App a1, App a2) {
            int p1 = AppComparator.getPriority(a1.info.packageName);
            int p2 = AppComparator.getPriority(a2.info.packageName);
            // Priority decides first. If a1 is outside the set (1) and a2 is inside it (2), the
            // result is -1 and a1 sorts earlier. Equal priorities fall back to label order.
            return p1 != p2 ? p1 - p2 : this.collator.compare(a1.label, a2.label);
        }
    };

    private static int getPriority(String pkg) {
        if (sCachedPackages == null) {
            sCachedPackages = Analytics.INSTANCE.getPackageSet();
        }

        return sCachedPackages.contains(pkg) ? 2 : 1;
    }
}
