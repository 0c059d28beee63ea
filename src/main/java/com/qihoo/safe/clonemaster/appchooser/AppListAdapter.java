/*
 * Provides a RecyclerView adapter over App objects; subclasses choose the layout, and may choose
 * the holder, per view type. The apps list is what the adapter counts and binds. filter keeps a
 * snapshot in unfiltered so that repeated queries start from the full set, and setApps and reset
 * drop that snapshot. Each bound row sends taps to the optional Callback.
 */
package com.qihoo.safe.clonemaster.appchooser;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.parallelspace.doubleaccount.clonemasterpro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base of the app lists: holds the apps, inflates a layout per view type, binds icon and label and
 * reports a tap on an app to the callback.
 */
public abstract class AppListAdapter<VH extends AppListAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final List<App> apps = new ArrayList<>();
    /** All apps while a filter is applied, null otherwise. */
    private List<App> unfiltered;
    private Callback callback;

    protected abstract int getLayoutId(int viewType);

    protected ViewHolder newViewHolder(View itemView, int viewType) {
        return new ViewHolder(itemView);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(viewType), parent, false);
        // Unchecked cast: a subclass whose VH is a custom holder must override newViewHolder to
        // return that type, or the mismatch fails later where the holder is used as VH.
        return (VH) newViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindItem(holder, position);
    }

    public void onBindItem(ViewHolder holder, int position) {
        final App app = getApp(position);
        // A position outside the list leaves the row unbound rather than throwing.
        if (app == null) {
            return;
        }
        holder.label.setText(app.label);
        holder.icon.setImageDrawable(app.icon);
        // The listener is replaced at every bind, so a recycled row reports the app it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyAppClick(app);
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    public App getApp(int position) {
        // Out-of-range positions, such as -1 or size(), give null.
        return position >= 0 && position < apps.size() ? apps.get(position) : null;
    }

    /** The backing list; changes to it show after a notify call. */
    public List<App> getApps() {
        return apps;
    }

    public void setApps(Context context, List<App> list) {
        // A new list discards any filter snapshot, so a later filter works on this list.
        unfiltered = null;
        apps.clear();
        if (list != null) {
            apps.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void reset() {
        unfiltered = null;
        apps.clear();
        notifyDataSetChanged();
    }

    /** Keeps the apps whose label contains the query, ignoring case; an empty query shows all. */
    public void filter(String query) {
        if (unfiltered == null) {
            // The snapshot is taken only on the first filter. Later calls reuse it, so narrowing
            // and then widening the query brings apps back.
            unfiltered = new ArrayList<>(apps);
        }
        // Null counts as an empty query. Both sides are lowercased in the default locale, so the
        // query "ai" matches the label "Mail".
        String q = query == null ? "" : query.toLowerCase(Locale.getDefault());
        apps.clear();
        for (App app : unfiltered) {
            // An app with a null label is shown only when the query is empty.
            if (q.isEmpty() || (app.label != null
                    && app.label.toString().toLowerCase(Locale.getDefault()).contains(q))) {
                apps.add(app);
            }
        }
        notifyDataSetChanged();
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    protected void notifyAppClick(App app) {
        if (callback != null) {
            callback.onAppClick(app);
        }
    }

    public interface Callback {
        void onAppClick(App app);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.label)
        public TextView label;
        @BindView(R.id.icon)
        public ImageView icon;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
