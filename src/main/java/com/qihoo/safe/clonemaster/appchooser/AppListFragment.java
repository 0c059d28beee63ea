/*
 * Drives a screen that lists apps from an AppProvider chosen by the repo argument. onCreate builds
 * the provider and registers for change notices. onCreateView binds the RecyclerView and installs
 * the subclass's adapter. onActivityCreated then starts an AsyncTaskLoader that copies the
 * provider's apps off the main thread, and onLoadFinished hands the result to the adapter. A
 * change notice or refresh restarts the loader, and onDestroy unregisters from the provider.
 */
package com.qihoo.safe.clonemaster.appchooser;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.parallelspace.doubleaccount.clonemasterpro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app list screens. The argument "repo" names the source (see RepoFactory; 2, the
 * clones, when absent). The apps load off the main thread and reload when the source changes.
 */
public abstract class AppListFragment extends Fragment
        implements LoaderManager.LoaderCallbacks, AppProvider.AppListListener {

    private static final int LOADER_ID = 0;

    @BindView(R.id.list)
    RecyclerView recyclerView;

    private Unbinder unbinder;
    private AppListAdapter adapter;
    private AppProvider provider;
    /**
     * Column count for the default grid; it takes effect only if set before onCreateView builds
     * the layout manager.
     */
    private int spanCount = 1;

    protected int getLayoutId() {
        return R.layout.fragment_app_list;
    }

    protected abstract AppListAdapter createAdapter(Context context);

    protected RecyclerView.LayoutManager createLayoutManager(Context context) {
        return new GridLayoutManager(context, spanCount);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        int repo = args != null ? args.getInt("repo", 2) : 2;
        provider = RepoFactory.createRepo(getContext(), repo);
        // Registered for the fragment's whole life, matched by the unregister in onDestroy.
        provider.registerListener(this);
    }

    @Override
    public void onDestroy() {
        provider.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutId(), container, false);
        unbinder = ButterKnife.bind(this, root);
        Context context = root.getContext();
        adapter = createAdapter(context);
        recyclerView.setLayoutManager(createLayoutManager(context));
        recyclerView.setAdapter(adapter);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadAppsWhenReady();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            // Clears the bound field so that the destroyed views are not kept; recyclerView stays
            // null until the next onCreateView.
            unbinder.unbind();
            unbinder = null;
        }
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public AppListAdapter getAdapter() {
        return adapter;
    }

    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }

    /** Starts loading the apps once a view exists; a later call loads them again. */
    protected void loadAppsWhenReady() {
        // Before onCreateView, or after the view is destroyed, nothing loads; onActivityCreated
        // makes the first call once the view exists.
        if (getView() == null) {
            return;
        }
        LoaderManager loaderManager = getLoaderManager();
        // initLoader on an existing loader would only redeliver its last result, so restartLoader
        // is needed to query the provider again.
        if (loaderManager.getLoader(LOADER_ID) == null) {
            loaderManager.initLoader(LOADER_ID, null, this);
        } else {
            loaderManager.restartLoader(LOADER_ID, null, this);
        }
    }

    public void refresh() {
        loadAppsWhenReady();
    }

    @Override
    public void onAppListChanged() {
        // When no view exists this reload is skipped, and the next onActivityCreated loads fresh
        // data.
        refresh();
    }

    public void filterApps(String query) {
        if (adapter != null) {
            adapter.filter(query);
        }
    }

    public void onAppsLoaded(Loader<List<App>> loader, List<App> apps) {
        // setApps also drops any active filter, so a reload shows the full list until filterApps
        // runs again.
        if (adapter != null) {
            adapter.setApps(getContext(), apps);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new AppsLoader(getContext(), provider);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Unchecked casts: the raw LoaderCallbacks type erases the List<App> that AppsLoader
        // produces.
        onAppsLoaded((Loader<List<App>>) loader, (List<App>) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    private static class AppsLoader extends AsyncTaskLoader<List<App>> {
        private final AppProvider provider;

        AppsLoader(Context context, AppProvider provider) {
            super(context);
            this.provider = provider;
        }

        @Override
        protected void onStartLoading() {
            // Every start forces a load, since no earlier result is cached here.
            forceLoad();
        }

        @Override
        public List<App> loadInBackground() {
            List<App> apps = provider.getApps();
            // A copy is returned, so later changes to the provider's list do not alter loaded
            // data; a null list becomes an empty one.
            return apps != null ? new ArrayList<>(apps) : new ArrayList<App>();
        }
    }
}
