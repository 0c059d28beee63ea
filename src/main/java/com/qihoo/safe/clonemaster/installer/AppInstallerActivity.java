/*
 * Lets the user pick apps to add to the clone list from a pager with a single AppInstallerFragment
 * page, with a search box that filters that page's adapter. The pager adapter caches fragments by
 * position, and refreshList, onDoneClick and updateDoneButton all reach the page through
 * getItem(0), so they act on the cached instance. Each app click from the adapter callback
 * recounts the selection for the done button. Pressing done hands a copy of the selection to a
 * DependencyInstallTask on the thread pool and leaves the screen, while install callbacks refresh
 * the list on the main thread and a toast reports any dependent apps that were scheduled.
 */
package com.qihoo.safe.clonemaster.installer;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.analytics.EventTracker;
import com.qihoo.safe.clonemaster.appchooser.App;
import com.qihoo.safe.clonemaster.appchooser.AppListAdapter;
import com.qihoo.safe.clonemaster.appchooser.AppListFragment;
import com.qihoo.safe.clonemaster.core.util.Logger;
import com.qihoo.safe.clonemaster.core.client.InstallerService;
import com.qihoo.safe.clonemaster.util.ApkFileChooser;
import com.qihoo.safe.clonemaster.util.ToastUtil;
import com.qihoo.safe.common.ui.HintSearchBox;

import java.util.ArrayList;
import java.util.List;

public class AppInstallerActivity extends AppCompatActivity implements AppListAdapter.Callback {

    private static final String TAG = AppInstallerActivity.class.getSimpleName();
    @BindView(R.id.tabs)
    TabLayout mTabs;
    @BindView(R.id.pager)
    ViewPager mPager;
    @BindView(R.id.fab)
    FloatingActionButton mFab;
    @BindView(R.id.searchbox)
    HintSearchBox mSearchBox;
    @BindView(R.id.done_rl)
    RelativeLayout mDoneRl;
    @BindView(R.id.done)
    Button mDone;
    private FragmentPagerAdapter pagerAdapter;
    /**
     * Posted from install callbacks that arrive off the main thread. It casts the item at page 0,
     * so it relies on the cached fragment there being an AppInstallerFragment.
     */
    private final Runnable refreshList = new Runnable() {
        @Override
        public void run() {
            ((AppInstallerFragment) pagerAdapter.getItem(0)).refresh();
        }
    };
    ApkFileChooser chooser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install_search);
        ButterKnife.bind(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

            // Cache of fragments by position. getItem returns the cached fragment when one exists,
            // so repeated calls, including the activity's own getItem(0) calls, all get one
            // instance. instantiateItem and destroyItem keep the cache in step with what the pager
            // shows.
            private SparseArray<Fragment> fragments = new SparseArray<>();

            @Override
            public Fragment getItem(int position) {
                if (fragments.get(position) == null) {
                    Fragment fragment = AppInstallerFragment.newInstance(position);
                    fragments.put(position, fragment);
                    return fragment;
                }
                return fragments.get(position);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A fragment the fragment manager restored (e.g. after rotation) is the one shown,
                // so it replaces whatever getItem cached.
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                fragments.put(position, fragment);
                return fragment;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                super.destroyItem(container, position, object);
                // Dropping the entry means the next getItem builds a fresh fragment rather than
                // handing back the destroyed one.
                fragments.remove(position);
            }

            @Override
            public int getCount() {
                // With one page, mPager.getCurrentItem() is 0, so the search and menu handlers
                // reach the same fragment as getItem(0).
                return 1;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Any position other than 0 or 1 gets an empty title.
                switch (position) {
                    case 0:
                        return getString(R.string.name_label_system_app);
                    case 1:
                        return getString(R.string.name_label_storage_app);
                }
                return "";
            }
        };

        // Set up the ViewPager with the sections adapter.
        mPager.setAdapter(pagerAdapter);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The fab for choosing an APK file is shown only on page 1 and hidden on every
                // other page.
                if (position == 1) {
                    mFab.show();
                } else {
                    mFab.hide();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mTabs.setupWithViewPager(mPager);
        // The tabs are hidden and the fab starts invisible, so the single page shows with no tab
        // strip.
        mTabs.setVisibility(View.GONE);
        mFab.setVisibility(View.INVISIBLE);

        mSearchBox.setLogoText(getString(R.string.action_search_hint));
        mSearchBox.setSearchListener(new com.c.a.a.SearchBox.SearchListener() {
            @Override
            public void onSearchOpened() {
                EventTracker.INSTANCE.onSearchOpened();
            }

            @Override
            public void onSearchClosed() { //close search box
                mSearchBox.closeSearch(AppInstallerActivity.this);
            }

            @Override
            public void onSearchTermChanged(String s) {
                // Filters the current page's adapter with the lowercased term. Nothing happens
                // until that fragment has an adapter, and a page that is not an
                // AppInstallerFragment is skipped.
                AppListFragment fragment = (AppListFragment) pagerAdapter.getItem(mPager.getCurrentItem());
                if (fragment != null && fragment instanceof AppInstallerFragment) {
                    if (fragment.getAdapter() != null) {
                        AppInstallerAdapter adapter = (AppInstallerAdapter) fragment.getAdapter();
                        adapter.getFilter().filter(s.toLowerCase());
                    }
                }
            }

            @Override
            public void onSearch(String s) {
            }

            @Override
            public void onResultClick(com.c.a.a.SearchResult item) {
            }
        });

        // Calling getItem(0) here creates and caches page 0 before the pager lays out, and the
        // pager then reuses that instance through getItem.
        updateDoneButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventTracker.INSTANCE.onScreen(EventTracker.Screen.INSTALL);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_search:
                // Search opens only when the current page has an adapter holding at least one app.
                // Otherwise the handler returns true without opening it, and shows a toast when
                // the list is empty.
                AppListFragment fragment = (AppListFragment) pagerAdapter.getItem(mPager.getCurrentItem());
                if(fragment==null){
                    return true;
                }
                AppInstallerAdapter adapter = (AppInstallerAdapter) fragment.getAdapter();
                if(adapter == null){
                    return true;
                }
                List<App> appList = adapter.getApps();
                if(appList.size() == 0){
                    ToastUtil.showToast(AppInstallerActivity.this, getResources().getString(R.string.cannot_find_app_init));
                    return true;
                }
                // The previous term is cleared before the box is revealed from the menu item.
                mSearchBox.clearSearch();
                mSearchBox.revealFromMenuItem(item.getItemId(), this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAppClick(App app) {
        Logger.debug(TAG, "onAppClick() app=" + app);
        // The adapter has already toggled the selection, so this recounts it. The tracker also
        // records whether the search box was open at the time of the click.
        updateDoneButton();
        EventTracker.INSTANCE.onInstallAppClicked(app.info.packageName, mSearchBox.getSearchOpen());
    }

    @OnClick(R.id.fab)
    void chooseApkFile() {
        // The chooser is created on the first click and reused by every later one.
        if (chooser == null) {
            chooser = new ApkFileChooser(this);
        }
        // Only APK files are offered, through the package-archive MIME type.
        chooser.choose("application/vnd.android.package-archive", getString(R.string.title_choose_apk_file));
    }

    @OnClick(R.id.done)
    void onDoneClick() {
        AppInstallerFragment fragment = (AppInstallerFragment) pagerAdapter.getItem(0);
        // The selection is copied into a new ArrayList before the task starts, so the thread-pool
        // task works on its own list rather than the fragment's collection.
        List<App> appList = fragment.getSelectedApps();

        new DependencyInstallTask(getApplicationContext(), new InstallerService.Stub() {
            // Progress updates are not used on this screen.
            @Override
            public void onProgress(String pkgName, int progress) throws RemoteException {

            }

            @Override
            public void onFailed(String pkgName, int result) throws RemoteException {
                // Each failed or finished package refreshes the cached installer fragment. The
                // engine calls back on its own thread, so the refresh is posted to the main thread.
                Logger.debug(TAG, "onFailed (%s): %d", pkgName, result);
                runOnUiThread(refreshList);
            }

            @Override
            public void onFinished(String pkgName) throws RemoteException {
                Logger.debug(TAG, "onFinished (%s)", pkgName);
                runOnUiThread(refreshList);
            }
        }, new DependencyInstallTask.DependencyCallback() {
            @Override
            public void onResult(List<App> result, List<App> newScheduledApps) {
                // A toast appears only when the task reports newly scheduled dependent apps; a
                // null or empty list produces no message.
                if (newScheduledApps != null && !newScheduledApps.isEmpty()) {
                    showDependentAppsMessage(result, newScheduledApps);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList<>(appList));
        // The screen closes as soon as the task starts, while the install goes on and its
        // callbacks still post refreshList.
        onBackPressed();
    }

    private void showDependentAppsMessage(List<App> originatedApps, List<App> dependentApps) {
        StringBuilder dep = new StringBuilder();
        StringBuilder org = new StringBuilder();

        // Labels are joined with commas and no trailing comma. For dependents X and Y and
        // originating app A, the message format receives "X,Y" and "A".
        for (int i = 0; i < dependentApps.size(); i++) {
            App app = dependentApps.get(i);
            if (i == dependentApps.size() - 1) {
                dep.append(app.label);
            } else {
                dep.append(app.label).append(",");
            }
        }

        for (int i = 0; i < originatedApps.size(); i++) {
            App app = originatedApps.get(i);
            if (i == originatedApps.size() - 1) {
                org.append(app.label);
            } else {
                org.append(app.label).append(",");
            }
        }

        // The format string takes the dependent labels first and the originating labels second.
        String message = String.format(getString(R.string.message_dependent_app_installed), dep, org);
        ToastUtil.showToast(this, message);
    }


    @Override
    protected void onStop() {
        super.onStop();
        hideKeyboard();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is toggled only while the search box is shown; otherwise stopping leaves it
        // unchanged.
        if (mSearchBox.isShown()) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    public void showDoneButton() {
        // The null check covers calls made while the view fields are not bound.
        if (mDoneRl != null) {
            mDoneRl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * update done button status
     */
    private void updateDoneButton() {
        AppInstallerFragment fragment = (AppInstallerFragment) pagerAdapter.getItem(0);
        List<App> appList = fragment.getSelectedApps();
        // The button is disabled when nothing is selected. Its label is the format string filled
        // with the selected count, so 3 selected apps put 3 into the text.
        mDone.setEnabled(appList.size() > 0);
        mDone.setText(String.format(getString(R.string.add_to_clone_master), appList.size()));
    }
}
