/*
 * Serves the app list from the shared AppLoader and tells one registered listener when the package
 * set may have changed. Broadcast reception follows the listener: registering a listener while
 * none is held starts a receiver for package and external-storage events, and unregistering stops
 * it. Each event is passed on only after the loader thread has run the work queued before it, and
 * the callback then runs on the main thread.
 */
package com.qihoo.safe.clonemaster.appchooser.packages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.qihoo.safe.clonemaster.appchooser.App;
import com.qihoo.safe.clonemaster.appchooser.AppProvider;

import java.lang.ref.WeakReference;
import java.util.List;

public class PackageWatcher implements AppProvider  {

    private static final String TAG = PackageWatcher.class.getSimpleName();

    private Context context;

    /**
     * Held weakly so the watcher does not keep a listener alive; a collected listener reads as
     * none.
     */
    private WeakReference<AppProvider.AppListListener> listener;

    private PackageReceiver receiver;

    public PackageWatcher(Context context) {
        listener = new WeakReference<AppProvider.AppListListener>(null);
        this.context = context;
        receiver = new PackageReceiver();
    }

    @Override
    public List<App> getApps() {
        return AppLoader.getInstance().getApps();
    }

    @Override
    public void registerListener(AppListListener listener) {
        // The receiver is registered only when no listener is held; a second registerListener just
        // replaces the listener, and the registered flag also prevents a double registration.
        if(this.listener.get() == null) {
            receiver.register(context);
        }
        this.listener = new WeakReference<AppListListener>(listener);
    }

    @Override
    public void unregisterListener(AppListListener listener) {
        receiver.unregister(context);
        this.listener = new WeakReference<AppListListener>(null);
    }

    private class PackageReceiver extends BroadcastReceiver {

        private boolean registered;

        public void register(Context context) {

            if(!registered) {
                IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
                packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
                packageFilter.addDataScheme("package");
                // Package broadcasts carry a package: data URI, so this filter needs the scheme to
                // match them.
                context.registerReceiver(this, packageFilter);

                // External-application broadcasts carry no data URI and would not match a filter
                // with a data scheme, so they get a separate filter.
                IntentFilter externalAppFilter = new IntentFilter();
                externalAppFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
                externalAppFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
                context.registerReceiver(this, externalAppFilter);

                registered = true;
            }
        }

        public void unregister(Context context) {
            if(registered) {
                // One unregisterReceiver call removes both registrations made in register.
                context.unregisterReceiver(this);
                registered = false;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // AppLoader, registered first at start, has queued its reload for this change; the
            // listener hears of it once that reload has run.
            AppLoader.getInstance().runAfterLoad(new Runnable() {
                @Override
                public void run() {
                    AppListListener l = listener.get();
                    if(l != null) {
                        l.onAppListChanged();
                    }
                }
            });
        }

    }
}
