/*
 * Runs a first-launch screen that suggests social and game apps to add. On create it loads both
 * package lists through a LoadRecommendTask and lays the apps out in rows of three. It preselects
 * up to six and keeps selectedApps and the done button in step as cells are toggled. Done hands a
 * copy of the selection to DependencyInstallTask and closes. The screen also closes itself when no
 * apps qualify or when it is paused, and finishRecommend clears the first_launch preference that
 * shouldShowRecommend reads.
 */
package com.qihoo.safe.clonemaster.recommend;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dinus.com.loadingdrawable.LoadingView;

import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.analytics.EventTracker;
import com.qihoo.safe.clonemaster.appchooser.App;
import com.qihoo.safe.clonemaster.core.util.Logger;
import com.qihoo.safe.clonemaster.core.runtime.ContextHolder;
import com.qihoo.safe.clonemaster.installer.DependencyInstallTask;
import com.qihoo.safe.clonemaster.util.AnimationUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class RecommendActivity extends AppCompatActivity {
    private static final String TAG = RecommendActivity.class.getSimpleName();
    private View contentView;
    private ViewGroup recommendSocialList;
    private ViewGroup recommendGameList;
    private View socialTitle;
    private View gameTitle;
    private Button doneButton;
    private LoadingView progressView;
    /**
     * Set only by finishRecommend; onPause checks it to tell a completed flow from the user
     * leaving early.
     */
    private boolean finished;
    /**
     * Shared by cell toggles, the done-button label and the install request; holds App objects in
     * the order they were chosen.
     */
    private List<App> selectedApps = new LinkedList<>();
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleApp(v);
            updateDoneButton();
        }
    };

    /**
     * Returns true only while first_launch is still true and ContextHolder reports no installed
     * apps. If first_launch is true and one or more apps are installed, it clears the flag and
     * returns false, and every later call also returns false.
     */
    public static boolean shouldShowRecommend(Context context) {
        boolean res = false;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean firstLaunch = pref.getBoolean("first_launch", true);
        if (firstLaunch && ContextHolder.getInstance().getInstalledAppCount() > 0) {
            Logger.log(TAG, "finishRecommendList (has installed apps)");
            pref.edit().putBoolean("first_launch", false).apply();
        } else {
            res = firstLaunch;
        }
        return res;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(TAG, "onCreate");
        setContentView(R.layout.activity_recommend);
        contentView = findViewById(R.id.content);
        recommendSocialList = (ViewGroup) findViewById(R.id.recommend_list_social);
        recommendGameList = (ViewGroup) findViewById(R.id.recommend_list_game);
        socialTitle = findViewById(R.id.title_recommend_list_social);
        gameTitle = findViewById(R.id.title_recommend_list_game);
        doneButton = (Button) findViewById(R.id.done);
        progressView = (LoadingView) findViewById(R.id.progress);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView titleView = (TextView) findViewById(R.id.toolbar_title);
        // The toolbar's title is copied into the custom title view and the action bar's own title
        // is hidden, so the text appears once.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        titleView.setText(toolbar.getTitle());
        ActionBar sab = getSupportActionBar();
        if (sab != null) {
            sab.setDisplayShowTitleEnabled(false);
        }

        loadRecommendations();
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log(TAG, "start install app: %s",  selectedApps);
                // A copy of selectedApps is passed, so later changes to the list do not reach the
                // background install.
                new DependencyInstallTask(getApplicationContext(), null, null)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList<>(selectedApps));
                finishRecommend();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventTracker.INSTANCE.onScreen(EventTracker.Screen.RECOMMEND);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving before finishing closes the screen with RESULT_OK but leaves first_launch set,
        // so shouldShowRecommend can return true again.
        if (!finished) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, "onDestroy");
    }

    private void loadRecommendations() {
        // Passing true makes the task skip apps already installed. onPreExecute and onPostExecute
        // run on the main thread, around the background load.
        new LoadRecommendTask(true) {
            @Override protected void onPostExecute(SparseArray<ArrayList<App>> r) {
                showRecommendations(r);
            }

            @Override protected void onPreExecute() {
                contentView.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                doneButton.setEnabled(false);
            }

            protected void showRecommendations(SparseArray<ArrayList<App>> allAppsList) {
                // Keys 0 and 1 follow the order of the executeOnExecutor arguments: the social
                // list first, the game list second.
                ArrayList<App> socialAppsList = allAppsList.get(0);
                ArrayList<App> gameAppsList = allAppsList.get(1);
                int socialAppCount = socialAppsList.size();
                int gameAppCount = gameAppsList.size();
                // An empty section hides both its list and its title.
                if (socialAppCount > 0) {
                    populateSection(recommendSocialList, socialAppsList, EventTracker.AppCategory.RecommendSocial);
                } else {
                    recommendSocialList.setVisibility(View.GONE);
                    socialTitle.setVisibility(View.GONE);
                }
                if (gameAppCount > 0) {
                    populateSection(recommendGameList, gameAppsList, EventTracker.AppCategory.RecommendGame);
                } else {
                    recommendGameList.setVisibility(View.GONE);
                    gameTitle.setVisibility(View.GONE);
                }
                if (socialAppCount + gameAppCount > 0) {
                    updateDoneButton();
                    // The spinner fades out and the content fades in only while the spinner is
                    // still showing.
                    if (progressView.getVisibility() == View.VISIBLE) {
                        progressView.stopAnimation();
                        AnimationUtil.fadeOut(progressView, 250);
                        AnimationUtil.fadeIn(contentView, 500);
                    }
                    // Enabling here matches the selection, because populateSection preselects at
                    // least one app whenever either section has any.
                    doneButton.setEnabled(true);
                } else {
                    // With nothing to show, the flow is marked done before closing, so the
                    // first-launch flag is cleared.
                    Logger.log(TAG, "no recommended applications");
                    finishRecommend();
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, RecommendLists.getSocialPackages(), RecommendLists.getGamePackages());
        // Runs before the task returns, so the button shows a count of zero and stays disabled
        // until results arrive.
        updateDoneButton();
    }

    private void populateSection(ViewGroup parentLayout, ArrayList<App> apps, EventTracker.AppCategory category) {
        int itemCount = apps.size();
        for (int i = 0; i < itemCount; i++) {
            App app = apps.get(i);
            Logger.log(TAG, "recommend app: %s", app);
            app.category = category;
            addAppCell(parentLayout, app, i);
        }
        // Pads the last row with invisible placeholder cells until the count is a multiple of
        // three. For example, 4 apps get blanks at indexes 4 and 5, while 6 apps get none.
        while (itemCount % 3 != 0 && (itemCount < 3 || itemCount % 3 < 3)) {
            addAppCell(parentLayout, null, itemCount++);
        }
    }

    private void addAppCell(ViewGroup parentLayout, App app, int index) {
        LinearLayout root;
        // Cell index maps to row index/3 and column index%3. A new row starts at each column 0,
        // and later cells fetch it with getChildAt, which relies on parentLayout holding only
        // these rows.
        if (index % 3 == 0) {
            root = new LinearLayout(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            root.setOrientation(LinearLayout.HORIZONTAL);
            root.setLayoutParams(layoutParams);
            parentLayout.addView(root);
        } else {
            root = (LinearLayout) parentLayout.getChildAt(index / 3);
        }
        View rowView = LayoutInflater.from(this).inflate(R.layout.recomment_list_item, root, false);
        // Placeholders are INVISIBLE rather than GONE, so they still take space and keep the real
        // cells aligned in columns.
        if (app == null) {
            rowView.setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) rowView.findViewById(R.id.icon)).setImageDrawable(app.icon);
            ((TextView) rowView.findViewById(R.id.label)).setText(app.label);

            View clickableView = rowView.findViewById(R.id.click_item);
            clickableView.setTag(app);
            clickableView.setOnClickListener(itemClickListener);
            // Preselection stops at six across both sections, and social is populated first. So 4
            // social and 5 game apps preselect all 4 social apps and the first 2 games.
            if (selectedApps.size() < 6) {
                toggleApp(clickableView);
            }
        }
        root.addView(rowView);
    }

    private void toggleApp(View v) {
        // The App comes from the tag set in addAppCell, and the check icon is looked up inside the
        // clicked view.
        App app = (App) v.getTag();
        ImageView selectIcon = (ImageView) v.findViewById(R.id.selected);
        // A second tap on a selected cell finds the app in the list and removes it, switching the
        // icon back to unchecked.
        if (selectedApps.contains(app)) {
            Logger.log(TAG, "toggleApp (remove): %s", app);
            selectedApps.remove(app);
            selectIcon.setImageResource(R.drawable.check_icon_unchecked);
        } else {
            Logger.log(TAG, "toggleApp (add): %s", app);
            selectedApps.add(app);
            selectIcon.setImageResource(R.drawable.check_icon);
        }
    }

    private void updateDoneButton() {
        doneButton.setEnabled(selectedApps.size() > 0);
        // The selected count fills the format argument of the add_to_clone_master string.
        doneButton.setText(String.format(getString(R.string.add_to_clone_master), selectedApps.size()));
    }

    private void finishRecommend() {
        Logger.log(TAG, "finishRecommendList");
        finished = true;
        // Clearing first_launch makes shouldShowRecommend return false from then on.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("first_launch", false).apply();
    }
}
