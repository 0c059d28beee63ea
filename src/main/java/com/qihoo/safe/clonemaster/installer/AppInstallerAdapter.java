/*
 * Builds the list shown on the installer page. setApps drops packages listed in installedPackages,
 * groups the rest under section headers and hands the flat list to the base adapter. Header items
 * use view type 1 and the header layout, while other rows bind as app items with a button whose
 * selected state mirrors selectedApps, keyed by package name. The filter snapshots the header-free
 * list once. For each query it passes the matching apps back through setApps, so results are
 * regrouped under headers the same way.
 */
package com.qihoo.safe.clonemaster.installer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.Filter;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.analytics.EventTracker;
import com.qihoo.safe.clonemaster.appchooser.App;
import com.qihoo.safe.clonemaster.appchooser.AppListAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppInstallerAdapter extends AppListAdapter {

    /**
     * Maps category ids to sets of package names. setApps reads ids 1 (social) and 2 (games), so
     * both must be present.
     */
    private final Map<Integer, Set<String>> categorySets = new HashMap<>();
    private final Set<String> installedPackages = new HashSet<>();
    /**
     * The selection is keyed by package name, so a package is selected at most once however many
     * rows show it. Being private to this class, it is kept across setApps and filtering.
     */
    private final Map<String, App> selectedApps = new HashMap<>();
    private final Map<String, App> appsByPackage = new HashMap<>();
    private Filter filter;
    private Context context;

    public AppInstallerAdapter(Context context, Map<Integer, Set<String>> categories, List<String> installedPackages) {
        categorySets.putAll(categories);
        this.installedPackages.addAll(installedPackages);
        this.context = context;
        filter = new AppFilter();
    }

    @Override
    protected int getLayoutId(int viewType) {
        switch (viewType) {
            case 1:
                return R.layout.app_installer_header;
        }
        return R.layout.app_installer_item;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((AppInstallerViewHolder) holder, position);
    }

    @Override
    protected ViewHolder newViewHolder(View v, int p) {
        // Every view type gets an AppInstallerViewHolder, header rows included.
        return createViewHolder(v, p);
    }

    @Override
    public void onBindItem(ViewHolder holder, int position) {
        bindItem((AppInstallerViewHolder) holder, position);
    }

    protected AppInstallerViewHolder createViewHolder(View v, int layout) {
        return new AppInstallerViewHolder(v);
    }

    public void bindItem(AppInstallerViewHolder holder, int position) {
        final App app = getApp(position);
        // Header rows get only their label; the base binding and the button are skipped for them.
        if (getItemViewType(position) == 1) {
            holder.label.setText(app.label);
        } else {
            super.onBindItem(holder, position);
            if (selectedApps.keySet().contains(app.info.packageName)) {
                holder.button.setSelected(true);
            } else {
                holder.button.setSelected(false);
            }
            // One listener on both the button and the whole row toggles the package in
            // selectedApps and tells the callback. It then rebinds every row so each button's
            // state matches the selection.
            View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedApps.keySet().contains(app.info.packageName)) {
                        selectedApps.remove(app.info.packageName);
                    } else {
                        selectedApps.put(app.info.packageName, app);
                    }
                    notifyAppClick(app);
                    notifyDataSetChanged();
                }
            };
            holder.button.setOnClickListener(click);
            holder.itemView.setOnClickListener(click);
        }
    }


    @Override
    public int getItemViewType(int position) {
        final App app = getApp(position);
        // Type 1 marks a header and selects the header layout in getLayoutId; everything else is
        // type 0.
        return app instanceof Header ? 1 : 0;
    }

    @Override
    public void setApps(Context context, List list) {

        List<App> socialApps = new ArrayList<>();
        List<App> gameApps = new ArrayList<>();
        List<App> otherApps = new ArrayList<>();

        for (App app : (List<App>) list) {
            // Installed packages are left out entirely. Social is checked before games, so a
            // package listed in both sets is treated as social.
            if (!installedPackages.contains(app.info.packageName)) {
                if (categorySets.get(1).contains(app.info.packageName)) {
                    app.category = EventTracker.AppCategory.AppRecommendSocial;
                    socialApps.add(app);
                } else if (categorySets.get(2).contains(app.info.packageName)) {
                    app.category = EventTracker.AppCategory.AppRecommendGame;
                    gameApps.add(app);
                } else {
                    app.category = EventTracker.AppCategory.AppOthers;
                    otherApps.add(app);
                }
            }
        }

        List<App> newList = new ArrayList<>();
        // Headers appear only when there is at least one recommended app. Then the social and game
        // sections come first and an others header follows, even when no other apps remain. Social
        // A with other B gives [social header, A, others header, B]; with only B the list is just
        // [B].
        if (!socialApps.isEmpty() || !gameApps.isEmpty()) {
            if (!socialApps.isEmpty()) {
                newList.add(createHeader(context, R.string.label_install_recommend_social));
                newList.addAll(socialApps);
            }
            if (!gameApps.isEmpty()) {
                newList.add(createHeader(context, R.string.label_install_recommend_games));
                newList.addAll(gameApps);
            }
            newList.add(createHeader(context, R.string.label_oters));
        }

        // Game-flagged apps move ahead of the rest, and the flagged argument is retagged AppGame.
        // Two games count as equal, and so does any exception.
        Collections.sort(otherApps, new Comparator<App>() {
            @Override
            public int compare(App app1, App app2) {
                try {
                    if ((app1.info.applicationInfo.flags & ApplicationInfo.FLAG_IS_GAME) == ApplicationInfo.FLAG_IS_GAME) {
                        app1.category = EventTracker.AppCategory.AppGame;
                        return (app2.info.applicationInfo.flags & ApplicationInfo.FLAG_IS_GAME) == ApplicationInfo.FLAG_IS_GAME ? 0 : -1;
                    } else if ((app2.info.applicationInfo.flags & ApplicationInfo.FLAG_IS_GAME) == ApplicationInfo.FLAG_IS_GAME) {
                        app2.category = EventTracker.AppCategory.AppGame;
                        return 1;
                    } else {
                        return 0;
                    }
                } catch (Exception ex) {
                    return 0;
                }
            }
        });
        // Collections.sort is stable, so games move to the front in their input order and the rest
        // keep theirs.
        newList.addAll(otherApps);

        reset();

        super.setApps(context, newList);
    }

    private Header createHeader(Context context, @StringRes int label) {
        Header header = new Header();
        header.label = context.getString(label);
        return header;
    }

    public Collection<App> getSelectedApps() {
        // Returns the map's live values view, in no defined order, so later toggles show through
        // it.
        return selectedApps.values();
    }

    public Filter getFilter() {
        return filter;
    }

    public class AppInstallerViewHolder extends ViewHolder {
        @Nullable
        @BindView(R.id.button)
        Button button;


        public AppInstallerViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    class Header extends App {
    }

    private class AppFilter extends Filter {

        /**
         * Header-free copy of the list, taken on the first filter run with a non-empty list and
         * kept for every later run. Each query therefore starts from the full list, not from the
         * previous result that publishResults installed.
         */
        private List<App> allItems;
        private List<App> candidates;

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // The snapshot is taken only once the list is non-empty; until then nothing matches.
            if (allItems == null && getApps().size() != 0) {
                allItems = new ArrayList<>(getApps());
                for (Iterator<App> it = allItems.iterator(); it.hasNext(); ) {
                    App app = it.next();
                    if (app instanceof Header) {
                        it.remove();
                    }
                }
            }

            candidates = allItems != null ? new ArrayList<>(allItems) : new ArrayList<App>();
            final List<App> list;
            // An empty query returns the whole snapshot.
            if (constraint.length() == 0) {
                list = new ArrayList<>(candidates);
                candidates = null;
            } else {
                // LITERAL makes regex characters plain, so a.b matches only the text a.b. With
                // CASE_INSENSITIVE, the query am matches a label such as Camera anywhere in it.
                Pattern pattern = Pattern.compile(constraint.toString(), Pattern.CASE_INSENSITIVE | Pattern.LITERAL | Pattern.DOTALL);
                list = new ArrayList<>();

                for (App app : candidates) {
                    Matcher matcher = pattern.matcher(app.label);
                    if (matcher.find()) {
                        list.add(app);
                    }
                }
            }
            results.values = list;
            results.count = list.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Passing the results through setApps re-adds the headers and rechecks
            // installedPackages. The snapshot holds no Header items, so they are never matched as
            // apps.
            AppInstallerAdapter.this.setApps(context, (List) results.values);
        }
    }
}
