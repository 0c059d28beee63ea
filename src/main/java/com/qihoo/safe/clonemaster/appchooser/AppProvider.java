package com.qihoo.safe.clonemaster.appchooser;

import java.util.List;

/**
 * A source of apps for a list. Providers hold their listener weakly, so the owner keeps it alive.
 */
public interface AppProvider {
    List<App> getApps();

    void registerListener(AppListListener listener);

    void unregisterListener(AppListListener listener);

    interface AppListListener {
        void onAppListChanged();
    }
}
