/*
 * Resolves lists of package names into App objects on a background thread. The input list at
 * position i becomes the ArrayList stored under key i, keeping the input order. Names with no
 * entry in AppLoader's app map are dropped. When skipInstalled is set, names that ContextHolder
 * reports as installed are dropped first.
 */
package com.qihoo.safe.clonemaster.recommend;

import android.os.AsyncTask;
import android.util.SparseArray;

import com.qihoo.safe.clonemaster.appchooser.App;
import com.qihoo.safe.clonemaster.appchooser.packages.AppLoader;
import com.qihoo.safe.clonemaster.core.runtime.ContextHolder;

import java.util.ArrayList;
import java.util.List;

class LoadRecommendTask extends AsyncTask<List<String>, Object, SparseArray<ArrayList<App>>> {
    private final boolean skipInstalled;

    LoadRecommendTask(boolean skipInstalled) {
        this.skipInstalled = skipInstalled;
    }

    @Override
    protected SparseArray<ArrayList<App>> doInBackground(List<String>... packageLists) {
        return loadApps(packageLists);
    }

    /**
     * Also callable directly for synchronous use; with no lists passed it returns an empty
     * SparseArray.
     */
    protected SparseArray<ArrayList<App>> loadApps(List<String>... packageLists) {
        SparseArray<ArrayList<App>> map = new SparseArray<>();
        for (int i = 0; i < packageLists.length; i++) {
            map.put(i, collectApps(packageLists[i]));
        }
        return map;
    }

    private ArrayList<App> collectApps(List<String> packages) {
        ArrayList<App> apps = new ArrayList<>();
        for (String pkg : packages) {
            // With skipInstalled true, an installed package is skipped before the app map is
            // consulted, so it never reaches the result even if the map has it.
            if (skipInstalled && ContextHolder.getInstance().isInstalled(pkg)) {
                continue;
            }
            App app = AppLoader.getInstance().getAppMap().get(pkg);
            if (app != null) {
                apps.add(app);
            }
        }
        return apps;
    }
}
