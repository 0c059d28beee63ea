/*
 * Shows a vertical list of apps that can be installed, built by AppInstallerAdapter from the
 * recommendation map and from the names of packages that are installed or held as plugins. Clicks
 * on a row go to the host activity when it implements AppListAdapter.Callback. A
 * PackageReceiverManager is registered in onCreateView and released in onDestroyView. While it is
 * registered, each broadcast it reports posts a full adapter refresh to the main looper. A private
 * item decoration draws dividers, and getSelectedApps exposes the current choice.
 */
package com.qihoo.safe.clonemaster.installer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qihoo.safe.clonemaster.appchooser.App;
import com.qihoo.safe.clonemaster.appchooser.AppListAdapter;
import com.qihoo.safe.clonemaster.appchooser.AppListFragment;
import com.qihoo.safe.clonemaster.core.util.Logger;
import com.qihoo.safe.clonemaster.core.runtime.ContextHolder;
import com.qihoo.safe.clonemaster.recommend.RecommendLists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppInstallerFragment extends AppListFragment implements PackageReceiverManager.PackageChangeListener {
    private static final String TAG = AppInstallerFragment.class.getSimpleName();
    private PackageReceiverManager packageReceiver;
    private Handler handler;

    /**
     * Stores repo under the key "repo" in the arguments Bundle, which Android keeps when it
     * recreates the fragment.
     */
    public static AppInstallerFragment newInstance(int repo) {
        AppInstallerFragment fragment = new AppInstallerFragment();
        Bundle args = new Bundle();
        args.putInt("repo", repo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected AppListAdapter createAdapter(Context context) {
        // Recommendations and installed names are read once, here, when the adapter is built;
        // onPackageChanged only asks the adapter to redraw and does not re-read them.
        AppListAdapter<AppInstallerAdapter.AppInstallerViewHolder> adapter = new AppInstallerAdapter(
                            context,
                            getRecommendations(),
                            getInstalledPackageNames());

        adapter.setCallback(new AppListAdapter.Callback() {
            @Override
            public void onAppClick(App app) {
                FragmentActivity activity = getActivity();
                // instanceof is false for a null activity, so a click that arrives after the
                // fragment has detached is dropped.
                if (activity instanceof AppListAdapter.Callback) {
                    ((AppListAdapter.Callback) activity).onAppClick(app);
                }
            }
        });

        return adapter;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager(Context context) {
        return new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        Context context = root.getContext();
        RecyclerView rv = getRecyclerView();
        rv.addItemDecoration(new DividerDecoration(context));
        // A new receiver is made for each view, so broadcasts are only handled between
        // onCreateView and onDestroyView.
        packageReceiver = new PackageReceiverManager(this);
        packageReceiver.register(context);
        return root;
    }

    @Override
    public void onDestroyView() {
        // Unregisters before super.onDestroyView, while getContext() still returns the host.
        packageReceiver.unregister(getContext());
        super.onDestroyView();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView registers the receiver, so handler is already set
        // whenever onPackageChanged can be called.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onPackageChanged() {
        final AppListAdapter adapter = getAdapter();
        if (null != adapter) {
            // The adapter is captured now, and notifyDataSetChanged runs later on the main looper.
            handler.post(new Runnable() {
                 @Override
                 public void run() {
                     adapter.notifyDataSetChanged();
                 }
             });
        } else {
            Logger.error(TAG, "notifyDataSetChanged but no adapter");
        }
    }


    public Map<Integer, Set<String>> getRecommendations() {
        return RecommendLists.getRecommendMap();
    }

    public List<String> getInstalledPackageNames() {
        List<PackageInfo> installedPackages = ContextHolder.getInstance().getInstalledPackages(0);
        List<PackageInfo> packagesFromUsers = ContextHolder.getInstance().getPluginPackages(0);
        // The two lists are joined without removing duplicates, so a package in both lists appears
        // twice; the capacity is preset to the combined size.
        List<String> packageNames = new ArrayList<>(installedPackages.size() + packagesFromUsers.size());
        for (PackageInfo packageInfo: installedPackages) {
            packageNames.add(packageInfo.packageName);
        }
        for (PackageInfo packageInfo: packagesFromUsers) {
            packageNames.add(packageInfo.packageName);
        }

        return packageNames;
    }

    public List<App> getSelectedApps() {
        List<App> apps = new ArrayList<>();
        // Always returns a new list, which is empty when the adapter is null or is not an
        // AppInstallerAdapter.
        AppListAdapter adapter = getAdapter();
        if (adapter instanceof AppInstallerAdapter) {
            apps.addAll(((AppInstallerAdapter) adapter).getSelectedApps());
        }
        return apps;
    }

    private static class DividerDecoration extends RecyclerView.ItemDecoration {
        final Drawable divider;
        final Rect bounds = new Rect();

        private DividerDecoration(Context context) {
            // Reads the theme's listDivider drawable, then recycles the TypedArray as the
            // framework requires.
            TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.listDivider});
            divider = a.getDrawable(0);
            a.recycle();
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            AppInstallerAdapter adapter = (AppInstallerAdapter) parent.getAdapter();
            int count = parent.getChildCount();
            int width = parent.getWidth();
            // size is the last adapter index. For example, with 5 items size is 4, so the child at
            // position 4 gets no divider.
            int size = adapter.getItemCount() - 1;

            for (int index = 0; index < count; index++) {
                View previous = parent.getChildAt(index);
                int position = parent.getChildAdapterPosition(previous);

                // no divider below the last item, below items of view type 1 or above them
                if (position == size || position == RecyclerView.NO_POSITION)
                    continue;
                if (adapter.getItemViewType(position) == 1)
                    continue;
                if (position < size && adapter.getItemViewType(position + 1) == 1)
                    continue;

                parent.getDecoratedBoundsWithMargins(previous, bounds);
                // Adding the rounded translation keeps the divider with a moving row. For example,
                // bottom 300 plus translation 10.4 gives 310, and a divider with intrinsic height
                // 2 then spans 308 to 310, inside the row's lower edge.
                int bottom = bounds.bottom + Math.round(ViewCompat.getTranslationY(previous));
                int top = bottom - divider.getIntrinsicHeight();

                // The divider spans the full width of the RecyclerView, from x = 0 to its width.
                divider.setBounds(0, top, width, bottom);
                divider.draw(c);
            }
        }
    }
}
