/*
 * Shows the app list as a grid, with news items, an app-wall entry and a reorder mode, on top of
 * AppListFragment's loading. Loaded apps are sorted by a package order kept in default shared
 * preferences under "order". An adapter data observer writes that order back after every change,
 * so drags made in reorder mode are kept. App loading waits until markPluginReady has been called,
 * and the plugin manager listener is held only between onAttach and onDetach. News pages come
 * through one NewsLoadTask at a time and are appended until a load returns nothing or more than 50
 * loads have been delivered.
 */
package com.qihoo.safe.clonemaster.launcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.OnClick;

import com.news.NewsLoader;
import com.kika.pluto.appwall.KoalaAppWallActivity;
import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.MainActivity;
import com.qihoo.safe.clonemaster.NoAdsActivity;
import com.qihoo.safe.clonemaster.ads.AdManager;
import com.qihoo.safe.clonemaster.ads.AdRegionChecker;
import com.qihoo.safe.clonemaster.analytics.EventTracker;
import com.qihoo.safe.clonemaster.appchooser.App;
import com.qihoo.safe.clonemaster.appchooser.AppListAdapter;
import com.qihoo.safe.clonemaster.appchooser.AppListFragment;
import com.qihoo.safe.clonemaster.core.util.Logger;
import com.qihoo.safe.clonemaster.core.common.PluginManager;
import com.qihoo.safe.clonemaster.news.News;
import com.qihoo.safe.clonemaster.news.NewsLoadTask;
import com.qihoo.safe.clonemaster.news.NewsPrefs;
import com.qihoo.safe.clonemaster.util.PrefUtils;
import com.qihoo.safe.clonemaster.util.ToastUtil;
import com.qihoo.safe.clonemaster.util.iab.IabHelper;
import com.qihoo.safe.common.icon.IconFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Display installed apps in a grid look.
 *
 */
public class LauncherGridFragment extends AppListFragment implements PluginManager.PluginListener {
    private static final String TAG = LauncherGridFragment.class.getSimpleName();
    
    /**
     * Set in onAttach and cleared in onDetach; the fragment is registered as its listener for that
     * span.
     */
    private PluginManager pluginManager;

    /**
     * Created in setupItemTouchHelper for each new view.
     */
    private ItemTouchHelper touchHelper;
    /**
     * Also read by the span lookup and the order observer; replaced each time createAdapter runs.
     */
    private LauncherGridAdapter adapter;

    /**
     * Changed only through toggleReorderMode, so the adapter's editing state and the menu icon
     * stay in step with it.
     */
    private boolean reorderMode;
    /**
     * Until markPluginReady sets this, loadAppsWhenReady logs and returns without loading.
     */
    private boolean pluginReady = false;
    @BindView(R.id.scrollToTop) FloatingActionButton mScrollToTop;
    /**
     * Posts work from background callbacks back to the main thread.
     */
    private Handler mainHandler;
    private GridLayoutManager layoutManager;
    /**
     * Counts delivered news loads, empty and failed ones included; once it passes 50 the load-more
     * control is hidden.
     */
    private int newsLoadCount = 0;
    private boolean hasMoreNews = true;
    /**
     * Non-null while a news load is running; loadNews starts no second task until deliverResult
     * clears it.
     */
    private NewsLoadTask newsTask;
    /**
     * Created on the first news load and reused by later tasks.
     */
    private NewsLoader newsSource;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loader reports raw types; the casts forward its result to the typed onAppsLoaded.
        onAppsLoaded((Loader<List<App>>)loader, (List<App>) data);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_launcher;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setSpanCount(2);
        setHasOptionsMenu(true);

        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        pluginManager = PluginManager.getInstance(context);
        pluginManager.addListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        pluginManager.removeListener(this);
        pluginManager = null;
    }

    @Override
    protected AppListAdapter createAdapter(Context context) {
        // Outside reorder mode the touch is left unhandled by returning false, so drags start only
        // here and only while reordering.
        adapter = new LauncherGridAdapter(context, pluginManager,
                new LauncherGridAdapter.TouchDragListener() {
            @Override
            public boolean onTouchDown(LauncherGridAdapter.LauncherGridViewHolder lv) {
                if (isReorderMode()) {
                    touchHelper.startDrag(lv);
                    return true;
                }
                return false;
            }
        }, 3, !NewsPrefs.isNewsUnavailable(context));
        // The header follows the user's stored news choice; setNewsEnabled later updates both the
        // preference and the header.
        adapter.setHeaderState(NewsPrefs.isNewsUserEnabled(context));
        adapter.setCallback(new LauncherGridAdapter.LauncherGridCallback() {
            @Override
            public void onAppClick(App app) {
                FragmentActivity activity = getActivity();
                if (activity instanceof LauncherGridAdapter.LauncherGridCallback) {
                    // The first click on each package clears its tip flag, which defaults to true,
                    // and redraws the grid; later clicks go straight to the activity. If the
                    // activity does not implement the callback, the click does nothing and the
                    // flag stays set.
                    if ( PrefUtils.getBooleanPref(activity, "pref_b_show_first_tip_" + app.info.packageName, true)) {
                        PrefUtils.setBooleanPref(activity, "pref_b_show_first_tip_" + app.info.packageName, false);
                        adapter.notifyDataSetChanged();
                    }
                    ((LauncherGridAdapter.LauncherGridCallback) activity).onAppClick(app);
                }
            }

            @Override
            public void onAddAppClick() {
                FragmentActivity activity = getActivity();
                if (activity instanceof LauncherGridAdapter.LauncherGridCallback) {
                    ((LauncherGridAdapter.LauncherGridCallback) activity).onAddAppClick();
                }
            }

            @Override
            public void onAppWallClick() {
                // Outside ad countries the app wall is not opened, and the ad manager is told an
                // interstitial was dismissed instead.
                if (AdRegionChecker.isAdCountry(getContext())) {
                    openAppWall();
                } else {
                    AdManager.INSTANCE.onInterstitialDismissed();
                }
            }

            @Override
            public void onNewsClick(News news) {
                viewNews(news);
            }

            @Override
            public void onNewsToggled(boolean enabled) {
                setNewsEnabled(enabled);
            }
        });
        // persist the app order whenever the adapter data changes
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            // Every notification kind, including the moves made by dragging and the full refresh
            // in onChanged, leads to the same save, so the stored order tracks whatever list the
            // adapter holds.
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
                saveOrder(adapter.getApps());
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                super.onItemRangeChanged(positionStart, itemCount, payload);
                saveOrder(adapter.getApps());
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                saveOrder(adapter.getApps());
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                saveOrder(adapter.getApps());
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                super.onItemRangeMoved(fromPosition, toPosition, itemCount);
                saveOrder(adapter.getApps());
            }

            @Override
            public void onChanged() {
                super.onChanged();
                saveOrder(adapter.getApps());
            }
        });
        return adapter;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager(Context context) {
        // span size customized
        layoutManager = new LauncherLayoutManager(context, 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Before createAdapter has assigned the adapter, each position takes a single
                // span.
                return adapter != null ? adapter.getSpanSize(position) : 1;
            }
        });
        return layoutManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        Context context = root.getContext();
        RecyclerView recyclerView = getRecyclerView();
        recyclerView.addItemDecoration(
                new GridSpacingDecoration(context));
        // The touch helper attaches to the recycler view, so it is set up only after
        // super.onCreateView has created that view.
        setupItemTouchHelper();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each view makes its own adapter, which the bus would otherwise hold with its context.
        EventBus.getDefault().unregister(adapter);
    }

    private void setupItemTouchHelper() {
        // Drags may go in all four directions; the swipe flags are 0, so swiping is off and
        // onSwiped stays empty.
        touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT,
                0) {
            @Override
            public boolean isLongPressDragEnabled() {
                // Returning false keeps a long press from starting a drag; drags begin from the
                // adapter's touch-down listener, which calls startDrag only in reorder mode.
                return false;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
                int targetPosition = target.getAdapterPosition();
                // only app items (view type 0) can be drop targets
                if (adapter.getItemViewType(targetPosition) != 0)
                    return false;

                int fromPosition = holder.getAdapterPosition();
                // Returning true tells the helper the item has moved, so dragging continues from
                // the new position.
                adapter.moveItem(fromPosition, targetPosition);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            }
        });
        touchHelper.attachToRecyclerView(getRecyclerView());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.launcher, menu);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Any exception while preparing the menu is logged, and the menu is left as it stands.
        try {
            final MenuItem editAction = menu.findItem(R.id.action_reorder);
            // toggleReorderMode invalidates the menu, so this runs again and swaps the icon
            // between sort and done.
            editAction.setIcon(isReorderMode() ? R.drawable.ic_done : R.drawable.ic_sort);
            boolean iabReady = IabHelper.getInstance(getContext()).isReady();
            boolean subscribed = IabHelper.getInstance(getContext()).isSubscribed();
            final MenuItem noadsAction = menu.findItem(R.id.action_noads);
            noadsAction.setIcon(IconFactory.createIcon(getContext(), R.string.ic_no_ad, ContextCompat.getColor(getContext(), R.color.menu_item_color_noads)));
            // The no-ads item is offered only when billing is ready, there is no subscription and
            // lock-screen ads are enabled; otherwise it is hidden and disabled.
            if (iabReady && !subscribed && AdManager.INSTANCE.isLockScreenAdEnabled()) {
                noadsAction.setEnabled(true);
                noadsAction.setVisible(true);
                noadsAction.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_noads:
                                NoAdsActivity.start(LauncherGridFragment.this.getContext());
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                // If ads are removed later, this listener hides the item without waiting for the
                // menu to be prepared again.
                AdManager.INSTANCE.addRemovalListener(new AdManager.AdsRemovedListener() {
                    @Override
                    public void onAdsRemoved() {
                        noadsAction.setEnabled(false);
                        noadsAction.setVisible(false);
                    }
                });
            } else {
                noadsAction.setEnabled(false);
                noadsAction.setVisible(false);
            }
        } catch (Exception e) {
            Logger.error(TAG, "onPrepareOptionsMenu fail: " + e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_reorder) {
            // With no clones there is nothing to reorder, so a toast is shown instead of entering
            // the mode.
            if (adapter.getAppCount() > 0) {
                toggleReorderMode();
            } else {
                ToastUtil.showToast(getContext(), getString(R.string.message_no_app_to_move));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen ends reorder mode, so the grid does not come back in editing state.
        if (isReorderMode()) {
            toggleReorderMode();
        }
    }

    private boolean isReorderMode() {
        return reorderMode;
    }

    private void toggleReorderMode() {
        reorderMode = !isReorderMode();
        // The adapter switches its items into or out of editing, and invalidating the menu reruns
        // onPrepareOptionsMenu to update the icon.
        adapter.setEditing(reorderMode);
        getActivity().supportInvalidateOptionsMenu();

        if (reorderMode) {
            // Entering the mode jumps to the top of the grid.
            scrollToTop();
        }
    }

    private void saveOrder(List<App> apps) {
        // A row such as the ad row may change before the apps are loaded; the saved order is kept
        // then rather than overwritten with an empty one.
        if (apps.isEmpty()) {
            return;
        }
        // Each package is followed by a semicolon; for example, apps a and b are stored as "a;b;".
        StringBuilder sb = new StringBuilder();
        for (App app : apps) {
            sb.append(app.info.packageName).append(";");
        }
        Context context = getContext();
        // Without a context, as after detach, nothing is saved and only an error is logged.
        if (context != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("order", sb.toString()).apply();
        } else {
            Logger.error(TAG, "saveOrder but no context");
        }
    }

    private List<String> readOrder() {
        List<String> result;
        Context context = getContext();
        if (context != null) {
            String order = PreferenceManager.getDefaultSharedPreferences(context).getString("order", "");
            // String.split drops the trailing empty entry, so "a;b;" reads back as [a, b]; copying
            // into an ArrayList gives a list whose size can change.
            result = new ArrayList<>(Arrays.asList(order.split(";")));
        } else {
            Logger.error(TAG, "readOrder but no context");
            // With no context every app later compares as unsaved, so all of them keep their
            // loaded order.
            result = new ArrayList<>();
        }
        return result;
    }

    @Override
    public void onAppsLoaded(Loader<List<App>> loader, List<App> apps) {

        /**
         * Sort apps
         */
        final List<String> savedOrder = readOrder();
        // Collections.sort is stable, so apps that compare equal keep their relative load order.
        Collections.sort(apps, new Comparator<App>() {
            @Override
            public int compare(App o1, App o2) {
                String p1 = o1.info.packageName;
                String p2 = o2.info.packageName;
                // Apps missing from the saved order get Integer.MIN_VALUE and sort before all
                // saved ones; with saved order [a, b], a new app c gets MIN_VALUE against 0 and 1
                // and the result is c, a, b.
                int i1 = savedOrder.contains(p1) ? savedOrder.indexOf(p1) : Integer.MIN_VALUE;
                int i2 = savedOrder.contains(p2) ? savedOrder.indexOf(p2) : Integer.MIN_VALUE;
                // Comparing rather than subtracting matters here, since i1 - i2 with
                // Integer.MIN_VALUE would overflow.
                return i1 < i2 ? -1 : (i1 > i2 ? 1 : 0);
            }
        });

        // The instruction check runs only while the first_install flag is still true and the
        // adapter reports the last app position as installable.
        if (apps != null && !apps.isEmpty() && isFirstInstall(getContext()) && adapter.isInstallable(apps.size() - 1)) {

            /**
             * First install app
             */
            waitFirstAppInstalledAndShowInstruction();

        }

        // The list has been sorted in place before the base class receives it.
        super.onAppsLoaded(loader, apps);
    }

    /**
     * Also called directly from onAppsLoaded, where it runs on that caller's thread; the UI work
     * is posted to the main handler either way, and clearing first_install once position 0 is
     * installable stops onAppsLoaded from calling it again.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void waitFirstAppInstalledAndShowInstruction() {
        if (adapter.isInstallable(0)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    FragmentActivity activity = getActivity();
                    // The activity is looked up again on the main thread because the fragment may
                    // have been detached before the post runs.
                    if(activity != null && activity instanceof MainActivity)
                        ((MainActivity) getActivity()).showLaunchInstruction();
                }
            });
            markFirstInstallDone(getContext());
        }
    }

    /**
     * Apps cannot load until this has been called; it also starts the first load.
     */
    public void markPluginReady() {
        this.pluginReady = true;
        loadAppsWhenReady();
    }

    @Override
    protected void loadAppsWhenReady() {
        if(!pluginReady) {
            Logger.error(TAG, "PluginManager not ready");
            return;
        }
        super.loadAppsWhenReady();
    }

    /**
     * Returns true when it has ended reorder mode, so the caller can treat the event as handled,
     * and false when the mode was already off.
     */
    public boolean exitReorderModeIfActive() {
        if (isReorderMode()) {
            toggleReorderMode();
            return true;
        }
        return false;
    }

    @Override
    public void filterApps(String query) {
        adapter.filter(query);
    }

    private static boolean isFirstInstall(Context context) {
        // Defaults to true until markFirstInstallDone stores false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("first_install", true);
    }

    private static void markFirstInstallDone(Context context) {
        // commit writes synchronously, unlike the apply used for the saved order.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("first_install", false).commit();
    }

    private void openAppWall() {
        Intent appWallIntent = new Intent(getContext(), KoalaAppWallActivity.class);
        startActivity(appWallIntent);

        EventTracker.INSTANCE.onAppWallClicked();
    }

    private void loadNews(boolean append) {
        // Does nothing while NewsPrefs says the feed should not be shown.
        if (!NewsPrefs.shouldShowNewsFeed(getContext())) {
            return;
        }

        Logger.debug(TAG, "loadNews, append? %b", append);

        if (newsSource == null) {
            newsSource = new NewsLoader(getContext());
        }

        // At most one task runs at a time; a call made while one is pending is dropped, not
        // queued.
        if (newsTask == null) {
            newsTask = new NewsLoadTask(newsSource) {
                @Override
                protected void onPostExecute(LoadResult loadResult) {
                    deliverResult(loadResult);
                }

                protected void deliverResult(LoadResult result) {
                    // Cleared first, so a later loadNews can start a new task even when this
                    // result is then ignored.
                    newsTask = null;

                    if (getContext() == null) {
                        Logger.warn(TAG, "load news but no context");
                        return;
                    }

                    if (!NewsPrefs.shouldShowNewsFeed(getContext())) {
                        return; // in case news item already added, just ignore the callback
                    }

                    if (result.newsList != null) {
                        showNews(result.newsList);
                    } else {
                        Logger.warn(TAG, "load news failed", result.errorMessage);
                        // A failed load is shown as an empty page, which hides the load-more
                        // control.
                        showNews(new ArrayList<News>());
                    }
                }
            };
            // The append flag is passed to the task as its argument.
            newsTask.execute(append);
        }

    }

    private void showNews(List<News> newsList) {
        // A non-empty page is appended and keeps load-more visible; an empty one turns it off.
        if (!newsList.isEmpty()) {
            adapter.addNews(newsList);
            hasMoreNews = true;
        } else {
            hasMoreNews = false;
        }

        // The count rises on every delivery; the 51st makes it 51, so load-more is hidden even if
        // that page had items.
        if (++newsLoadCount > 50) {
            hasMoreNews = false;
        }
      adapter.setHasMoreVisible(hasMoreNews);
    }

    private void viewNews(News news) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Any failure, such as no activity being able to open the URL, is caught and logged,
            // and the view event is then not tracked.
            intent.setData(Uri.parse(news.contentUrl));
            startActivity(intent);

            EventTracker.INSTANCE.onViewNews(news.media.type.name());
        } catch (Exception e) {
            Logger.error(TAG, "viewNews failed", e);
        }
    }

    @OnClick(R.id.scrollToTop) void scrollToTop() {
        RecyclerView recyclerView = getRecyclerView();
        if (recyclerView != null) { // null checking
            // Reached from the button and from entering reorder mode; stopping any fling first
            // keeps it from carrying on, and scrollToPositionWithOffset then moves to the top at
            // once, without animation.
            recyclerView.stopScroll();
            layoutManager.scrollToPositionWithOffset(0, 0);
        }
    }

    public void setNewsEnabled(boolean enabled) {
        // Applying the state already stored returns early, so repeated toggles do no work.
        if (NewsPrefs.isNewsUserEnabled(getContext()) == enabled) {
            return;
        }

        NewsPrefs.setNewsUserEnabled(getContext(), enabled);
        adapter.setHeaderState(enabled);

        // Turning news off clears items from the adapter and hides the scroll-to-top button;
        // turning it on starts a fresh load with append false.
        if (!enabled) {
            adapter.clearItems();
            mScrollToTop.hide();
        } else {
            loadNews(false);
        }
    }

}
