/*
 * A RecyclerView grid adapter that extends the app list adapter. It lays out app icons, an
 * optional app wall cell, an "add app" cell and a full-width footer, followed by an optional
 * native ad row, an optional news header with news and ad entries, and an optional "has more" row.
 * Every slot position is computed from the app count and a few flags: getItemViewType maps a
 * position to a type, createHolder picks the holder class and bindHolder fills it. Edit mode greys
 * out non-app rows and wobbles the icons, and a long press opens a menu to customize, uninstall or
 * create a shortcut. The constructor subscribes to EventBus install events and to AdManager load
 * and removal callbacks, which show or hide rows through notify calls.
 */
package com.qihoo.safe.clonemaster.launcher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorbevel.ads.AdContent;
import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.model.AppItem;
import com.qihoo.safe.clonemaster.ads.AdManager;
import com.qihoo.safe.clonemaster.ads.LockscreenAdView;
import com.qihoo.safe.clonemaster.appchooser.App;
import com.qihoo.safe.clonemaster.appchooser.AppListAdapter;
import com.qihoo.safe.clonemaster.analytics.EventTracker;
import com.qihoo.safe.clonemaster.core.CoreConfig;
import com.qihoo.safe.clonemaster.core.util.Logger;
import com.qihoo.safe.clonemaster.core.util.ShortcutHelper;
import com.qihoo.safe.clonemaster.core.runtime.ContextHolder;
import com.qihoo.safe.clonemaster.customize.EditCustomizeDialogFragment;
import com.qihoo.safe.clonemaster.core.common.PluginManager;
import com.qihoo.safe.clonemaster.news.AdViewHolder;
import com.qihoo.safe.clonemaster.news.BasicNewsViewHolder;
import com.qihoo.safe.clonemaster.news.HasMoreViewHolder;
import com.qihoo.safe.clonemaster.news.ImageNewsViewHolder;
import com.qihoo.safe.clonemaster.news.News;
import com.qihoo.safe.clonemaster.news.NewsMedia;
import com.qihoo.safe.clonemaster.news.OnNewsClickListener;
import com.qihoo.safe.clonemaster.news.VideoNewsViewHolder;
import com.qihoo.safe.clonemaster.util.AppComparator;
import com.qihoo.safe.clonemaster.util.PrefUtils;
import com.qihoo.safe.clonemaster.util.ToastUtil;
import com.qihoo.safe.common.icon.IconFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LauncherGridAdapter extends AppListAdapter {

    private static final String TAG = LauncherGridAdapter.class.getSimpleName();

    /**
     * View type ids. App, add and app wall cells all fall to the default branch of createHolder
     * and share LauncherGridIconViewHolder and the icon layout. GRID_TYPE_HAS_MORE uses
     * Integer.MAX_VALUE, so it can never collide with the small ids.
     */
    private static final int GRID_TYPE_APP = 0;
    private static final int GRID_TYPE_FOOTER = 1;
    private static final int GRID_TYPE_AD = 2;
    private static final int GRID_TYPE_ADD = 3;
    private static final int GRID_TYPE_APP_WALL = 4;
    private static final int GRID_TYPE_SECTION_HEADER = 5;
    private static final int GRID_TYPE_NEWS_IMAGE = 6;
    private static final int GRID_TYPE_NEWS_VIDEO = 7;
    private static final int GRID_TYPE_NEWS_AD = 8;
    private static final int GRID_TYPE_HAS_MORE = Integer.MAX_VALUE;

    private final ShortcutHelper shortcutHelper;
    /**
     * Looked up by package name for the label and icon in bindHolder, for shortcut creation and
     * for uninstall; the app's own label or icon is passed along with the package name.
     */
    private final PluginManager iconProvider;
    /**
     * Receives the holder on each ACTION_DOWN over an app cell's content view; bindHolder ignores
     * its boolean result.
     */
    private final TouchDragListener dragStarter;
    private final boolean newsAvailable;

    /**
     * Holds only news and ad entries, which sit after the section header; adapter positions are
     * converted to indexes here through toItemIndex.
     */
    private List<LauncherGridItem> items = new ArrayList<>();
    private boolean newsEnabled;

    /**
     * Counts news entries since the last ad entry. It carries over between buildItems calls and
     * clearItems does not reset it.
     */
    private int itemsSinceAd = 0;
    private boolean editing = false;
    /**
     * Starts true, but registerAdListeners sets it false during construction, so the ad row stays
     * hidden until an ad loads.
     */
    private boolean adVisible = true;
    /**
     * Stays null until AdManager reports a loaded native ad; attachAd does nothing while it is
     * null.
     */
    private AdContent adProvider;

    /**
     * Keeps at most 20 ad views, one per ad entry: every entry weighs 1 against the max size of
     * 20. LauncherGridAdItem declares no equals, so each entry is its own key, and an entry
     * evicted from the cache gets a new view when it is next bound.
     */
    private LruCache<LauncherGridAdItem, LockscreenAdView> adCache = new LruCache<LauncherGridAdItem, LockscreenAdView>(20) {
        @Override
        protected int sizeOf(final LauncherGridAdItem key, final LockscreenAdView value) {
            return weightOf(key, value);
        }

        protected int weightOf(final LauncherGridAdItem key, final LockscreenAdView value) {
            return 1;
        }
    };
    /**
     * Only ever set to false in this class; while false the app wall slot is -1 and takes no
     * position.
     */
    private boolean appWallVisible;
    private boolean hasMoreVisible;
    private final int spanCount;
    private Context context;

    /**
     * The parent's hooks for creating, binding and recycling are routed to createHolder,
     * bindHolder and recycleHolder. Both bind entry points end in the same bindHolder, so a holder
     * is filled the same way whichever one RecyclerView or the parent calls.
     */
    @Override
    protected ViewHolder newViewHolder(View itemView, int viewType) {
        return createHolder(itemView, viewType);
    }

    @Override
    public void onBindItem(ViewHolder holder, int position) {
        bindHolder((LauncherGridViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindHolder((LauncherGridViewHolder) holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleHolder((LauncherGridViewHolder) holder);
    }

    /**
     * Registers on the default EventBus so onBeginInstall gets AppItem events on the main thread.
     * It then registers the ad callbacks, which first hide the ad row until a native ad loads.
     */
    public LauncherGridAdapter(Context context, PluginManager iconProvider, TouchDragListener dragStarter, int spanCount, boolean newsAvailable) {
        this.context = context;
        shortcutHelper = ShortcutHelper.getInstance(context);
        this.iconProvider = iconProvider;
        this.dragStarter = dragStarter;
        this.spanCount = spanCount;
        this.newsAvailable = newsAvailable;
        this.appWallVisible = false;
        EventBus.getDefault().register(this);
        registerAdListeners();
    }

    /**
     * The inserted range is the difference in getItemCount before and after the append. While
     * hasSectionHeader is false the news entries are not counted, so items grows but the range
     * length is 0.
     */
    public void addNews(List<News> news) {
        int oldItemCount = getItemCount();
        items.addAll(buildItems(news));
        int newItemCount = getItemCount();
        notifyItemRangeInserted(oldItemCount, newItemCount - oldItemCount);
    }

    private boolean isAdsEnabled() {
        return AdManager.INSTANCE.isLockScreenAdEnabled();
    }

    /**
     * Wraps each news item in an entry and adds an ad entry after every sixth news entry while
     * lock screen ads are enabled. Example: with the counter at 0, a batch of 4 leaves it at 4,
     * and a following batch of 4 places an ad entry after its second item and leaves the counter
     * at 2. With ads disabled the counter does not advance.
     */
    private List<LauncherGridItem> buildItems(List<News> news) {
        List<LauncherGridItem> items = new ArrayList<>();
        for (News newsItem : news) {
            items.add(new LauncherGridNewsItem(newsItem));

            if (isAdsEnabled() && ++itemsSinceAd == 6) {
                itemsSinceAd = 0;
                items.add(new LauncherGridAdItem());
            }
        }
        return items;
    }

    /**
     * Drops every news and ad entry, hides the "has more" row, and then rebinds everything because
     * positions after the header have shifted.
     */
    public void clearItems() {
        items.clear();
        setHasMoreVisible(false);
        notifyDataSetChanged();
    }

    private boolean isEditing() {
        return editing;
    }

    /**
     * Every row is rebound so the greyed alpha, long-click state and icon wobble all follow the
     * new mode.
     */
    void setEditing(boolean editing) {
        this.editing = editing;
        notifyItemRangeChanged(0, getItemCount());
    }

    /**
     * The native ad row exists exactly while adVisible is true; all ad-relative positions derive
     * from this.
     */
    private boolean hasAdRow() {
        return isAdVisible();
    }

    private boolean isAppWallVisible() {
        return appWallVisible;
    }

    @Override
    public void setApps(Context context, List appList) {
        // getItemCount() is never below 2 (add cell and footer), so any empty list takes the
        // reset path.
        if (getItemCount() > 0 && appList.size() == 0) {
            reset();
        } else {
            super.setApps(context, appList);
        }
    }

    /**
     * Takes the parent adapter's count as the number of app cells, which occupy positions 0 to
     * count - 1.
     */
    int getAppCount() {
        return super.getItemCount();
    }

    /**
     * Counts the apps, plus the app wall when visible, plus the add cell, plus the footer.
     * Example: 4 apps and no app wall give 6, with the add cell at 4 and the footer at 5; with the
     * app wall the result is 7, with the wall at 4, add at 5 and footer at 6.
     */
    int getBaseCount() {
        int appCount = getAppCount();
        int baseCount = appCount;
        if (isAppWallVisible()) {
            baseCount++;
        }

        baseCount++; // last add app item.

        return ++baseCount;
    }

    /**
     * Appends the optional rows to the base count. Example: 4 apps, no app wall and the ad row
     * shown give 6 + 1 = 7. The header, news entries and "has more" row add nothing while
     * hasSectionHeader and isHasMoreEnabled return false.
     */
    @Override
    public int getItemCount() {
        int itemCount = getBaseCount();

        if (hasAdRow()) {
            itemCount++;
        }

        if (hasSectionHeader()) {
            itemCount++;
            itemCount += items.size();
        }

        if (isHasMoreEnabled()) {
            itemCount++;
        }

        return itemCount;
    }

    /**
     * Always false here, so getHasMorePosition returns -1 and getItemCount never adds the row.
     */
    boolean isHasMoreEnabled() {
        return false;
    }

    /**
     * The footer is always the last base slot, for example 5 with 4 apps and no app wall.
     */
    int getLastPosition() {
        return getBaseCount() - 1;
    }

    /**
     * The add cell sits just before the footer.
     */
    private int getAddPosition() {
        return getBaseCount() - 2;
    }

    /**
     * When visible, the app wall sits just before the add cell, which equals the app count, so it
     * follows the last app.
     */
    private int getAppWallPosition() {
        return isAppWallVisible() ? getBaseCount() - 3 : -1;
    }

    /**
     * The ad row directly follows the footer, or is -1 when hidden, so no valid position matches
     * it.
     */
    private int getAdPosition() {
        return hasAdRow() ? getLastPosition() + 1 : -1;
    }

    /**
     * The header follows the ad row when there is one and the footer otherwise, for example 7 with
     * the ad row at 6, or 6 without it; -1 when there is no header.
     */
    private int getHeaderPosition() {
        return hasSectionHeader() ? hasAdRow() ? getAdPosition() + 1 : getLastPosition() + 1 : -1;
    }

    /**
     * The "has more" row, when enabled, is the last position of all.
     */
    private int getHasMorePosition() {
        return isHasMoreEnabled() ? getItemCount() - 1 : -1;
    }

    /**
     * Turns an adapter position into an index in items; only valid for positions after the header.
     */
    private LauncherGridItem getItem(int position) {
        position = toItemIndex(position);

        return items.get(position);
    }

    /**
     * The checks run in slot order. Because absent rows report -1, a valid position never matches
     * them and falls through to the next check. Example: with 4 apps, no app wall and the ad row
     * shown, 0 to 3 are apps, 4 is add, 5 is the footer and 6 is the ad. Anything past the fixed
     * slots is a news or ad entry, and a news entry is a video type only when its media type is
     * VIDEO.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType;
        if (position < getAddPosition()) {
            viewType = position == getAppWallPosition() ? GRID_TYPE_APP_WALL : GRID_TYPE_APP;
        } else if (position == getAddPosition()) {
            viewType = GRID_TYPE_ADD;
        } else if (position == getLastPosition()) {
            viewType = GRID_TYPE_FOOTER;
        } else if (position == getAdPosition()) {
            viewType = GRID_TYPE_AD;
        } else if (position == getHeaderPosition()) {
            viewType = GRID_TYPE_SECTION_HEADER;
        } else if (position == getHasMorePosition()) {
            viewType = GRID_TYPE_HAS_MORE;
        } else {
            LauncherGridItem item = getItem(position);
            if (item instanceof LauncherGridAdItem) {
                viewType = GRID_TYPE_NEWS_AD;
            } else {
                LauncherGridNewsItem newsItem = (LauncherGridNewsItem) item;
                viewType = newsItem.news.media.type == NewsMedia.MediaType.VIDEO ? GRID_TYPE_NEWS_VIDEO : GRID_TYPE_NEWS_IMAGE;
            }
        }

        return viewType;
    }

    /**
     * App, add and app wall types share the icon layout in the final fallback of the chain.
     */
    @Override
    protected int getLayoutId(int viewType) {
        return viewType == GRID_TYPE_AD ? R.layout.layout_launcher_grid_ad
                : viewType == GRID_TYPE_FOOTER ? R.layout.layout_launcher_grid_app_footer
                : viewType == GRID_TYPE_SECTION_HEADER ? R.layout.layout_section_header
                : viewType == GRID_TYPE_NEWS_IMAGE ? R.layout.layout_list_item_news_image
                : viewType == GRID_TYPE_NEWS_VIDEO ? R.layout.layout_list_item_news_video
                : viewType == GRID_TYPE_NEWS_AD ? R.layout.layout_list_item_news_ad
                : viewType == GRID_TYPE_HAS_MORE ? R.layout.layout_list_item_news_has_more : R.layout.launcher_app_icon;
    }

    /**
     * Types without a case, namely app, add and app wall, get an icon holder, so one holder can be
     * rebound later to any of those three roles.
     */
    protected LauncherGridViewHolder createHolder(View itemView, int viewType) {
        switch (viewType) {
            case GRID_TYPE_AD:
                return new LauncherGridAdHolder(itemView);
            case GRID_TYPE_FOOTER:
                return new LauncherGridFooterHolder(itemView);
            case GRID_TYPE_SECTION_HEADER:
                return new LauncherGridSectionHolder(itemView);
            case GRID_TYPE_NEWS_IMAGE:
                return new ImageNewsViewHolder(itemView);
            case GRID_TYPE_NEWS_VIDEO:
                return new VideoNewsViewHolder(itemView);
            case GRID_TYPE_NEWS_AD:
                return new AdViewHolder(itemView);
            case GRID_TYPE_HAS_MORE:
                return new HasMoreViewHolder(itemView);
            default:
                return new LauncherGridIconViewHolder(itemView);
        }
    }

    /**
     * Lets the parent recycle first, then clears the icon state on app-icon views; other row views
     * are left as they are.
     */
    public void recycleHolder(LauncherGridViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder.itemView instanceof LauncherAppIcon) {
            ((LauncherAppIcon) holder.itemView).reset();
        }
    }

    /**
     * Dispatches on the view type. Since icon holders are reused across the app, add and app wall
     * roles, every icon branch sets the frame, icon, label, tip and all three listeners, so
     * nothing from a previous binding survives.
     */
    public void bindHolder(final LauncherGridViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        // Only real app cells start long-clickable; the app branch below narrows this further to
        // non-edit mode.
        holder.itemView.setLongClickable(viewType == GRID_TYPE_APP);

        // handy way to gray out non-app rows in edit mode
        holder.content.setAlpha(isEditing() && viewType != GRID_TYPE_APP ? 0.33f : 1.0f);

        // The footer needs no data, only the alpha set above.
        if (viewType == GRID_TYPE_FOOTER) {
        } else if (viewType == GRID_TYPE_AD) {
            attachAd((ViewGroup) holder.content);
        } else if (viewType == GRID_TYPE_SECTION_HEADER) {
            bindSectionHolder((LauncherGridSectionHolder) holder, viewType);
        } else if (viewType == GRID_TYPE_NEWS_IMAGE || viewType == GRID_TYPE_NEWS_VIDEO) {
            LauncherGridItem item = getItem(position);
            bindNewsHolder((BasicNewsViewHolder) holder, (LauncherGridNewsItem) item);
        } else if (viewType == GRID_TYPE_NEWS_AD) {
            LauncherGridItem item = getItem(position);
            bindAdHolder((AdViewHolder) holder, (LauncherGridAdItem) item);
        } else if (viewType == GRID_TYPE_HAS_MORE) {
            bindLoadingHolder((HasMoreViewHolder) holder);
        } else {
            final LauncherAppIcon icon = (LauncherAppIcon) holder.itemView;

            // Clears the touch and long-click listeners a previous app binding may have left, so
            // the add cell neither starts a drag nor opens an app menu.
            if (viewType == GRID_TYPE_ADD) {
                // "Add app" pseudo-icon.
                icon.setIconFrameResource(R.drawable.add_icon);
                icon.setIcon(null);
                icon.setLabel(context.getString(R.string.action_add_app));
                icon.setTipVisible(false);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyAddApp();
                    }
                });
                holder.content.setOnTouchListener(null);
                holder.itemView.setOnLongClickListener(null);
            } else if (viewType == GRID_TYPE_APP_WALL) {
                // App wall.
                icon.setIconFrameResource(R.drawable.app_icon_frame);
                icon.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_app_wall));
                icon.setLabel(context.getString(R.string.action_app_wall));
                icon.setTipVisible(false);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyAppWall();
                    }
                });
                // Same listener clearing as the add cell, so a reused app holder shown as the app
                // wall cannot start a drag.
                holder.content.setOnTouchListener(null);
                holder.itemView.setOnLongClickListener(null);
            } else {
                final App app = getApp(position);
                super.onBindItem(holder, position);

                icon.setIconFrameResource(R.drawable.app_icon_frame);

                // The first-use tip flag is stored per package and defaults to true until
                // something writes false for that key.
                final String KeyShowFirstTip = "pref_b_show_first_tip_" + app.info.packageName;
                boolean showFirstTip = PrefUtils.getBooleanPref(context, KeyShowFirstTip, true);
                String label = iconProvider.getLabel(app.info.packageName, app.label).toString();
                icon.setLabel(label);
                icon.setIcon(iconProvider.getIcon(app.info.packageName, app.icon));
                icon.setPackage(app.info.packageName);
                icon.setTipVisible(showFirstTip);
                // In edit mode long presses are off, because touch-down drags take their place.
                holder.itemView.setLongClickable(!isEditing());
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        // The listener checks the mode again at press time; returning false lets
                        // the long press go unhandled while editing.
                        if (!isEditing()) {
                            // Bring up the context menu for the pressed view.
                            createContextMenu(holder.itemView, app).show();
                            return true;
                        }
                        return false;
                    }
                });
                // Returns false so the touch still reaches the click and long-click handling; only
                // ACTION_DOWN is forwarded, to let a drag begin.
                holder.content.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            dragStarter.onTouchDown(holder);
                        }
                        return false;
                    }
                });

                // The animator is only started or cancelled when its state differs, so rebinding
                // an already wobbling icon does not restart it.
                LauncherGridIconViewHolder launcherGridHolder = (LauncherGridIconViewHolder) holder;
                if (isEditing()) {
                    if (!launcherGridHolder.rotationAnimator.isStarted()) {
                        launcherGridHolder.rotationAnimator.start();
                    }
                } else {
                    if (launcherGridHolder.rotationAnimator.isStarted()) {
                        launcherGridHolder.rotationAnimator.cancel();
                    }
                }

                updateInstallState(holder, app);
            }
        }
    }

    /**
     * Example: with the header at 7, position 8 maps to index 0 and position 10 to index 2.
     */
    private int toItemIndex(int position) {
        return position - getHeaderPosition() - 1;
    }

    /**
     * The toggle is shown unchecked because isNewsToggleOn returns false.
     */
    private void bindSectionHolder(LauncherGridSectionHolder holder, int viewType) {
        holder.title.setText(R.string.label_section_header_news);

        holder.toggle.setChecked(isNewsToggleOn());

        // Casts the callback without a check, so it must implement LauncherGridCallback. The
        // toggle's checked state after the click is what gets reported.
        holder.toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LauncherGridCallback) getCallback()).onNewsToggled(holder.toggle.isChecked());
            }
        });
    }

    private void bindNewsHolder(BasicNewsViewHolder holder, final LauncherGridNewsItem newsItem) {
        holder.bind(newsItem.news, (LauncherGridCallback) getCallback());
    }

    /**
     * Each ad entry keeps its own LockscreenAdView in adCache, so rebinding shows the same view. A
     * view can only have one parent, so it is taken out of any frame it was last shown in before
     * being added here.
     */
    private void bindAdHolder(final AdViewHolder holder, LauncherGridAdItem adItem) {
        final Context context = holder.itemView.getContext();

        LockscreenAdView ad = adCache.get(adItem);
        if (ad == null) {
            ad = new LockscreenAdView(context);
            ad.setForNews(true);
            adCache.put(adItem, ad);
        }
        holder.adFrame.removeAllViews();
        if (ad.getParent() != null) {
            ((ViewGroup) ad.getParent()).removeView(ad);
        }
        holder.adFrame.addView(ad, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ad.showAd();
    }

    private void bindLoadingHolder(HasMoreViewHolder holder) {
        holder.message.setText(R.string.message_loading);
    }

    /**
     * Only forwards the click when the callback implements LauncherGridCallback; otherwise the tap
     * does nothing.
     */
    private void notifyAddApp() {
        Callback callback = getCallback();
        if (callback instanceof LauncherGridCallback) {
            ((LauncherGridCallback) callback).onAddAppClick();
        }
    }

    private void notifyAppWall() {
        Callback callback = getCallback();
        if (callback instanceof LauncherGridCallback) {
            ((LauncherGridCallback) callback).onAppWallClick();
        }
    }

    /**
     * Reads install state from ContextHolder on each bind; when not installing, the installing
     * look is switched off explicitly, because the icon view may be reused.
     */
    private void updateInstallState(LauncherGridViewHolder holder, App app) {
        final LauncherAppIcon icon = (LauncherAppIcon) holder.itemView;
        if (ContextHolder.getInstance().isInstalling(app.info.packageName)) {
            icon.setInstalling(true);

            // 新安装的App需要判断是否在安装中
            icon.setInstallProgress(ContextHolder.getInstance()
                    .getInstallProgress(app.info.packageName));
        } else {
            icon.setInstalling(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBeginInstall(AppItem item) {
        // Works on a copy, so the sorted list only takes effect through setApps. Apps start at
        // position 0, so a list index doubles as the adapter position.
        List<App> originalList = new ArrayList<>(getApps());
        // A listed app only has its row refreshed. A new app is added to the copy, sorted with
        // AppComparator and handed to setApps, which passes any non-empty list on to the parent.
        if (originalList.contains(item.app)) {
            notifyItemChanged(originalList.indexOf(item.app));
        } else {
            originalList.add(item.app);
            Collections.sort(originalList, AppComparator.COMPARATOR);
            setApps(context, originalList);
        }
    }

    /**
     * Moves one app and shifts the ones in between by rotating a sublist of the list getApps
     * returns. Example: [A,B,C,D] moved 0→2 rotates [A,B,C] by -1 into [B,C,A,D]; moved 3→1
     * rotates [B,C,D] by 1 into [A,D,B,C]. Equal indexes do nothing.
     */
    void moveItem(int from, int to) {
        if (from != to) {
            List<App> apps = getApps();
            if (from <= to) {
                Collections.rotate(apps.subList(from, to + 1), -1);
            } else {
                Collections.rotate(apps.subList(to, from + 1), 1);
            }
            notifyItemMoved(from, to);
        }
    }

    /**
     * An app can be installed when there is an app at this position and it is not already
     * installing.
     */
    boolean isInstallable(int position) {
        App app = getApp(position);
        return app != null && !ContextHolder.getInstance()
                .isInstalling(app.info.packageName);
    }

    /**
     * Builds the menu with tinted icons for customize, uninstall and create shortcut. The shortcut
     * item is hidden for core apps when the running package is not the plugin package.
     */
    private PopupMenu createContextMenu(View v, final App app) {
        final Context context = v.getContext();
        PopupMenu popup = new PopupMenu(context, v);
        popup.inflate(R.menu.app_grid_context_menu);
        popup.getMenu().findItem(R.id.action_customize)
                .setIcon(IconFactory.createIcon(context, R.string.ic_edit,
                        ContextCompat.getColor(context, R.color.menu_item_color_customize)));
        popup.getMenu().findItem(R.id.action_uninstall_app)
                .setIcon(IconFactory.createIcon(context, R.string.ic_delete,
                        ContextCompat.getColor(context, R.color.menu_item_color_uninstall)));
        popup.getMenu().findItem(R.id.action_create_shortcut)
                .setIcon(IconFactory.createIcon(context, R.string.ic_create_shortcut,
                        ContextCompat.getColor(context, R.color.menu_item_color_create_shortcut)));
        if (!context.getPackageName().equals(CoreConfig.getPluginPackageName())) {
            if (app.isCore) {
                popup.getMenu().findItem(R.id.action_create_shortcut).setVisible(false);
            }
        }

        // Reflection reads PopupMenu's private mPopup helper and calls setForceShowIcon(true) on
        // it, so the icons set above are drawn. Any failure is only logged, and the menu is still
        // returned.
        try {
            Field popupField = popup.getClass().getDeclaredField("mPopup");
            popupField.setAccessible(true);
            Object mPopupHelper = popupField.get(popup);
            Class<?> popClazz = Class.forName("com.android.internal.view.menu.MenuPopupHelper");
            Method forceIconMethod = popClazz.getDeclaredMethod("setForceShowIcon", boolean.class);
            forceIconMethod.setAccessible(true);
            forceIconMethod.invoke(mPopupHelper, true);
        } catch (Exception e) {
            Logger.e(TAG, "exception", e);
        }

        // Customize casts the view's context to AppCompatActivity, so the menu must come from an
        // AppCompatActivity. Every item id reports the click as handled.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_customize:
                        EditCustomizeDialogFragment
                                .show(((AppCompatActivity) context).getSupportFragmentManager(), app);
                        break;
                    case R.id.action_uninstall_app:
                        uninstallApp(context, app);
                        break;
                    case R.id.action_create_shortcut:
                        createShortcut(context, app);
                        break;
                }
                return true;
            }
        });

        return popup;
    }

    /**
     * With a null fallback, the icon lookup may give null, and then no bitmap is passed. A
     * non-null icon must be a BitmapDrawable for the cast.
     */
    private void createShortcut(Context context, App app) {
        Drawable drawable = iconProvider.getIcon(app.info.packageName, (Drawable) null);
        Bitmap bitmap = null;
        if (drawable != null) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        }
        CharSequence label = iconProvider.getLabel(app.info.packageName, app.label);

        // With a ShortcutHelper authority, a background task first checks whether the shortcut
        // exists. Without one, the shortcut is added directly and the "created" toast shown.
        final String authority = ShortcutHelper.getAuthority();
        if (authority != null) {
            new CreateShortcutTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    authority, app.info, label.toString(), bitmap);
        } else {
            shortcutHelper.addShortcut(app.info, label.toString(), bitmap);
            ToastUtil.showToast(context, context.getString(R.string.message_shortcut_created));
        }
    }

    /**
     * Runs the existence check and add on the thread pool given to it and shows the toast on the
     * main thread in onPostExecute.
     */
    private class CreateShortcutTask extends AsyncTask<Object, Void, Boolean> {

        private Context context;

        @Override
        protected Boolean doInBackground(Object[] params) {
            return createShortcutInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showResult(result);
        }

        private CreateShortcutTask(Context context) {
            this.context = context;
        }

        // 参数：
        // 0 authority 1 package 2 label 3 icon
        protected Boolean createShortcutInBackground(Object... params) {
            // The do/while(false) block lets each failed check break straight to the return with
            // hasAdded still false.
            boolean hasAdded = false;
            do {
                // Needs at least four arguments; three or fewer is rejected.
                if (params == null || params.length <= 3) {
                    Logger.e(TAG, "[CreateShortcutAsyncTask] invalid param!!!");
                    break;
                }
                // The icon slot may be null, but the authority and label must be Strings and the
                // package must be a PackageInfo.
                if (!(params[0] instanceof String) || !(params[1] instanceof PackageInfo)
                        || !(params[2] instanceof String) ||
                        !(params[3] instanceof Bitmap || params[3] == null)) {
                    Logger.e(TAG, "[CreateShortcutAsyncTask] invalid param!!!");
                    break;
                }
                String authority = (String) params[0];
                PackageInfo pkgInfo = (PackageInfo) params[1];
                Logger.d(TAG, "[CreateShortcutAsyncTask] authority=" + authority
                        + " package=" + pkgInfo);
                // The shortcut is added only when none exists for this package under the
                // authority; an existing one leaves the result false.
                if (!ShortcutHelper.hasShortcut(context,
                        authority, pkgInfo.packageName)) {
                    String label = (String) params[2];
                    Bitmap icon = (Bitmap) params[3];
                    shortcutHelper.addShortcut(pkgInfo, label,
                            icon);
                    hasAdded = true;
                }
            } while (false);
            return hasAdded;
        }

        /**
         * Both false and null show the "exists" message, so rejected arguments show it as well.
         */
        protected void showResult(Boolean result) {
            // 弹出toast
            if (result != null && result) {
                ToastUtil.showToast(context,
                        context.getString(R.string.message_shortcut_created));
            } else {
                ToastUtil.showToast(context,
                        context.getString(R.string.message_shortcut_exists));
            }
        }
    }

    /**
     * Removes the home shortcut under the resolved label and sets the package's install state to 0
     * in ContextHolder. It then records the uninstall event and shows a toast.
     */
    private void uninstallApp(Context context, App app) {
        CharSequence label = iconProvider.getLabel(app.info.packageName, app.label);
        ShortcutHelper.getInstance(context).removeShortcut(app.info, label.toString());
        ContextHolder.getInstance().setInstallState(app.info.packageName, 0);
        EventTracker.INSTANCE.onAppUninstalled(app.info.packageName);
        ToastUtil.showToast(context, context.getString(R.string.message_uninstall_apk_finished));
    }

    /**
     * Ad, header, news, "has more" and footer rows span the whole row of spanCount cells; app, add
     * and app wall cells take one cell each.
     */
    public int getSpanSize(int position) {
        int viewType = getItemViewType(position);
        return viewType == GRID_TYPE_AD || viewType == GRID_TYPE_SECTION_HEADER
                || viewType == GRID_TYPE_NEWS_IMAGE || viewType == GRID_TYPE_NEWS_VIDEO || viewType == GRID_TYPE_NEWS_AD
                || viewType == GRID_TYPE_HAS_MORE || viewType == GRID_TYPE_FOOTER
                ? spanCount : 1;
    }

    /**
     * Puts the loaded native ad's view into the ad row. If no ad has loaded or it has no view, the
     * row stays empty.
     */
    private void attachAd(ViewGroup group) {
        if (adProvider == null) {
            return;
        }
        View view = adProvider.getView();
        if (view == null) {
            return;
        }
        // The ad view is shared across rebinds, so it is removed from its old parent first; adding
        // a view that still has a parent throws.
        if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
            ViewGroup vp = (ViewGroup) view.getParent();
            vp.removeView(view);
        }

        group.addView(view);
    }

    private void registerAdListeners() {
        // adVisible starts true, so this removes the ad row before any ad has loaded.
        setAdVisible(false);

        AdManager.INSTANCE.notifyNativeAdRequested(new AdManager.NativeAdCallback() {
            @Override
            public void onNativeAdLoaded(AdContent ad) {
                adProvider = ad;
                setAdVisible(true);
            }

            @Override
            public void onNativeAdFailed() {
                setAdVisible(false);
            }

            @Override
            public void onNativeAdClicked() {

            }
        });
        // On ad removal the ad row is hidden, the app wall cell and every ad entry in the news
        // list are removed, and each removal is notified.
        AdManager.INSTANCE.addRemovalListener(new AdManager.AdsRemovedListener() {
            @Override
            public void onAdsRemoved() {
                setAdVisible(false);
                // The position has to be read before the flag is cleared, since getAppWallPosition
                // returns -1 once the wall is hidden.
                final int appWallPosition = getAppWallPosition();
                appWallVisible = false;
                if (appWallPosition >= 0) {
                    notifyItemRemoved(appWallPosition);
                }

                removeAdItems();
            }
        });
    }

    public boolean isAdVisible() {
        return adVisible;
    }

    /**
     * The ad position only exists while the flag is true. When showing, the flag is set first and
     * then the slot is read; when hiding, the slot is read first and then the flag cleared. Either
     * way the notified position is the real row.
     */
    public void setAdVisible(boolean adVisible) {
        if (this.adVisible != adVisible) {
            if (adVisible) {
                this.adVisible = adVisible;
                notifyItemInserted(getAdPosition());
            } else {
                final int adPosition = getAdPosition();
                this.adVisible = adVisible;
                notifyItemRemoved(adPosition);
            }
        }
    }

    /**
     * Takes the row position before the field changes and uses it for a removal; an insertion
     * reads the position again after the change.
     */
    void setHasMoreVisible(boolean hasMoreVisible) {
        if (hasMoreVisible != this.hasMoreVisible) {
            final int position = getHasMorePosition();
            this.hasMoreVisible = hasMoreVisible;
            if (hasMoreVisible) {
                notifyItemInserted(getHasMorePosition());
            } else {
                notifyItemRemoved(position);
            }
        }
    }

    private void removeAdItems() {
        final Iterator<LauncherGridItem> iterator = items.iterator();

        // Walks the news items starting at the first position after the header. Without the
        // header the news rows are not shown, so their removal is not notified.
        int position = getHeaderPosition() + 1;
        while (iterator.hasNext()) {
            LauncherGridItem next = iterator.next();
            if (next instanceof LauncherGridAdItem) {
                iterator.remove();
                if (hasSectionHeader()) {
                    notifyItemRemoved(position);
                }
            } else {
                // The position only moves on for kept entries, because after a removal the next
                // entry slides into the same slot. Example: with the header at 7 and [news, ad,
                // news], the news moves position to 9, the ad is removed at 9, and the last news
                // now sits at 9.
                ++position;
            }
        }
    }

    /**
     * Always false, so the section toggle is always shown unchecked.
     */
    private boolean isNewsToggleOn() {
        return false;
    }

    /**
     * Stores the flag and rebinds the header row only when it occupies a position.
     */
    void setHeaderState(boolean enabled) {
        newsEnabled = enabled;
        int position = getHeaderPosition();
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    /**
     * Always false, so the header position is -1 and the news entries are never counted or shown.
     */
    private boolean hasSectionHeader() {
        return false;
    }

    /**
     * Notified with the pressed holder when a touch goes down on an app cell's content.
     */
    interface TouchDragListener {
        boolean onTouchDown(LauncherGridViewHolder viewHolder);
    }

    /**
     * The callback must also implement the base adapter Callback and news clicks to receive
     * toggle, news, add and app wall events.
     */
    public interface LauncherGridCallback extends Callback, OnNewsClickListener {
        void onAddAppClick();

        void onAppWallClick();
    }

    /**
     * Base type for the entries in items; it is told apart only by instanceof in getItemViewType
     * and bindHolder.
     */
    private class LauncherGridItem {
    }

    private class LauncherGridNewsItem extends LauncherGridItem {
        final News news;

        private LauncherGridNewsItem(News news) {
            this.news = news;
        }
    }

    /**
     * Holds no data and serves as an identity key into adCache.
     */
    private class LauncherGridAdItem extends LauncherGridItem {
    }

    /**
     * Every holder type exposes content, which bindHolder dims in edit mode and which app cells
     * listen to for touches.
     */
    public abstract static class LauncherGridViewHolder extends ViewHolder {

        @BindView(R.id.content)
        View content;

        public LauncherGridViewHolder(View itemView) {
            super(itemView);
        }
    }

    class LauncherGridIconViewHolder extends LauncherGridViewHolder {
        @BindView(R.id.iconFrame)
        View iconFrame;

        ValueAnimator rotationAnimator;

        LauncherGridIconViewHolder(View itemView) {
            super(itemView);
            // Swings iconFrame between -5 and 5 degrees, 100 ms each way, reversing forever until
            // cancelled.
            rotationAnimator = ObjectAnimator.ofFloat(iconFrame, "rotation", -5, 5);
            rotationAnimator.setDuration(100);
            rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
            rotationAnimator.setRepeatMode(ValueAnimator.REVERSE);
            // A random start delay of 0 to 49 ms puts the icons out of step with each other.
            rotationAnimator.setStartDelay(new Random().nextInt(50));
            // Cancelling also ends the animator, so leaving edit mode puts the frame back upright.
            rotationAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (iconFrame != null) {
                        iconFrame.setRotation(0);
                    }
                }
            });
        }
    }

    class LauncherGridSectionHolder extends LauncherGridViewHolder {
        @BindView(R.id.title)
        TextView title;

        @BindView(R.id.toggle)
        SwitchCompat toggle;

        public LauncherGridSectionHolder(View itemView) {
            super(itemView);
            // Binds title and toggle explicitly on top of the base constructor.
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * The footer needs no fields beyond content.
     */
    class LauncherGridFooterHolder extends LauncherGridViewHolder {
        public LauncherGridFooterHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The ad row holder; attachAd fills its content view.
     */
    class LauncherGridAdHolder extends LauncherGridViewHolder {
        public LauncherGridAdHolder(View itemView) {
            super(itemView);
        }
    }
}
