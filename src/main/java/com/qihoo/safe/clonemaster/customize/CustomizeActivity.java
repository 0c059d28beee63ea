/*
 * Clone list screen: the activity only inflates its layout, sets the toolbar and reports the
 * screen, while the nested fragment supplies the list. Its adapter runs the base item binding and
 * then writes the label and icon that PluginManager returns for the package, passing the app's own
 * label and icon as the second argument. A tap opens the edit dialog in this fragment's manager,
 * and that dialog redraws these lists after a change.
 */
package com.qihoo.safe.clonemaster.customize;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.analytics.EventTracker;
import com.qihoo.safe.clonemaster.appchooser.App;
import com.qihoo.safe.clonemaster.appchooser.AppListAdapter;
import com.qihoo.safe.clonemaster.appchooser.AppListFragment;
import com.qihoo.safe.clonemaster.core.common.PluginManager;

/**
 * Lists the clones with their current label and icon; a tap opens the editor for one clone.
 */
public class CustomizeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customize);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reported on every resume rather than once in onCreate, so coming back from the edit
        // dialog's image picker or another app counts as a new view of the screen.
        EventTracker.INSTANCE.onScreen(EventTracker.Screen.CUSTOMIZE);
    }

    /** The clones (repo 2), shown with their custom label and icon. */
    public static class CustomizeFragment extends AppListFragment {

        @Override
        protected AppListAdapter createAdapter(final Context context) {
            AppListAdapter adapter = new AppListAdapter() {
                @Override
                protected int getLayoutId(int viewType) {
                    return R.layout.customize_item;
                }

                @Override
                public void onBindItem(ViewHolder holder, int position) {
                    // The base binding runs first so the custom label and icon set below are the
                    // last values written to these views.
                    super.onBindItem(holder, position);
                    App app = getApp(position);
                    // Looked up on every bind, so a label or icon changed in the edit dialog shows
                    // as soon as the adapter is notified.
                    PluginManager pluginManager = PluginManager.getInstance(context);
                    holder.label.setText(pluginManager.getLabel(app.info.packageName, app.label));
                    holder.icon.setImageDrawable(pluginManager.getIcon(app.info.packageName, app.icon));
                }
            };
            adapter.setCallback(new AppListAdapter.Callback() {
                @Override
                public void onAppClick(App app) {
                    // The dialog is shown in the same manager that holds this fragment, which is
                    // where its refresh step looks for lists to redraw.
                    EditCustomizeDialogFragment.show(getFragmentManager(), app);
                }
            });
            return adapter;
        }

        @Override
        protected RecyclerView.LayoutManager createLayoutManager(Context context) {
            return new LinearLayoutManager(context);
        }
    }
}
