/*
 * Sets up the app process at startup. onCreate installs the engine's configuration first, then the
 * crash handler, a receiver for package add, remove and replace broadcasts, analytics, ads,
 * billing, plugin directories, the app loader, and the lock screen with its foreground
 * notification and tracker listener. The billing query decides whether ads show by passing the
 * premium state to AdManager. The class also supplies the lock screen's ad views as an
 * AdViewFactory.Provider. HostConfig answers the engine's questions about this package, its
 * processes, its entry activities and its debug flag.
 */
package com.qihoo.safe.clonemaster;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.ads.AdManager;
import com.qihoo.safe.clonemaster.ads.LockscreenAdView;
import com.qihoo.safe.clonemaster.analytics.EventTracker;
import com.qihoo.safe.clonemaster.analytics.LockscreenTracker;
import com.qihoo.safe.clonemaster.appchooser.packages.AppLoader;
import com.qihoo.safe.clonemaster.core.CoreConfig;
import com.qihoo.safe.clonemaster.core.CrashHandler;
import com.qihoo.safe.clonemaster.core.core.PluginBroadcastReceiver;
import com.qihoo.safe.clonemaster.core.core.PluginEnvironment;
import com.qihoo.safe.clonemaster.util.iab.IabHelper;
import com.qihoo.safe.clonemaster.util.iab.IabResult;
import com.qihoo.safe.clonemaster.util.iab.Inventory;
import com.qihoo.safe.common.lockscreen.LockscreenManager;
import com.qihoo.safe.common.lockscreen.ad.AdView;
import com.qihoo.safe.common.lockscreen.ad.AdViewFactory;
import com.qihoo.safe.common.lockscreen.config.LockscreenSettings;

/**
 * The app's Application: supplies the engine's configuration and starts the parts nothing else
 * starts.
 */
public class CloneMasterApplication extends Application implements AdViewFactory.Provider {
    /** LockscreenManager holds its listeners weakly, so the tracker lives here. */
    private final LockscreenTracker lockscreenTracker = new LockscreenTracker();

    @Override
    public void onCreate() {
        super.onCreate();
        // Installed before the other steps, so any of them that reads CoreConfig sees this app's
        // values.
        CoreConfig.setProvider(new HostConfig(this));
        CrashHandler.getInstance().ensureHandler();
        IntentFilter packages = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packages.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: URI; without this data scheme the filter would match
        // none of them.
        packages.addDataScheme("package");
        registerReceiver(new PluginBroadcastReceiver(), packages);
        EventTracker.INSTANCE.initialize(this);
        AdManager.INSTANCE.init(this);
        // The purchase answer arrives later through the listener, or at once if the query cannot
        // be started.
        initBilling();
        PluginEnvironment.initDirectories(this);
        AppLoader.getInstance().init(this);
        LockscreenManager.getInstance().init(this, new LockscreenSettings(this), lockscreenNotification());
        LockscreenManager.getInstance().addListener(lockscreenTracker);
    }

    /** The notification the lock screen service runs in the foreground with. */
    private Notification lockscreenNotification() {
        String channel = "lockscreen";
        // Notification channels exist only from Android O; on older versions the builder ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(channel, getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN));
        }
        return new NotificationCompat.Builder(this, channel)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.lockscreen_notification_text))
                .build();
    }

    /** Ads stay queued until the first purchase query tells AdManager whether the user paid. */
    private void initBilling() {
        final IabHelper helper = IabHelper.create(this);
        try {
            helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result,
                                                     Inventory inventory) {
                    // The result and inventory are not inspected, so even a failed query hands
                    // AdManager the helper's current premium flag.
                    AdManager.INSTANCE.setPremium(helper.isPremium());
                }
            });
        } catch (IabHelper.IabAsyncInProgressException | IllegalStateException e) {
            // If a query is already running or the helper is not set up, the current flag is
            // passed at once, so AdManager still receives a premium state.
            AdManager.INSTANCE.setPremium(helper.isPremium());
        }
    }

    @Override
    public AdViewFactory getAdViewFactory() {
        return new AdViewFactory() {
            @Override
            public AdView getAdView() {
                // Each request gets a new view built on the application context.
                return new LockscreenAdView(CloneMasterApplication.this);
            }
        };
    }

    /** The engine's view of this app: Application.getProcessName() is static, so this is apart. */
    static class HostConfig implements CoreConfig.CoreConfigProvider {
        private final Application app;

        HostConfig(Application app) {
            this.app = app;
        }

        @Override
        public String getHostPackage() {
            return app.getPackageName();
        }

        @Override
        public int getHostVersion() {
            try {
                // Version code of this package as installed; any lookup failure yields 0.
                return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public String getHostProcessName() {
            // Read from the manifest's ApplicationInfo, not from the running process.
            return app.getApplicationInfo().processName;
        }

        @Override
        public String getProcessName() {
            // Both this and the plugin process name report the package name, the app's default
            // process.
            return app.getPackageName();
        }

        @Override
        public String getPluginProcessName() {
            return app.getPackageName();
        }

        @Override
        public ComponentName getHostComponentName() {
            // The splash and loading activities are named by class string, so renaming either
            // class means updating these names.
            return new ComponentName(app, "com.qihoo.safe.clonemaster.SplashActivity");
        }

        @Override
        public ComponentName getPluginComponentName() {
            return new ComponentName(app, "com.qihoo.safe.clonemaster.LoadingActivity");
        }

        @Override
        public boolean isHostDebug() {
            // True only when the manifest marks the app debuggable.
            return (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }

        @Override
        public boolean isPluginDebug() {
            return isHostDebug();
        }

        @Override
        public boolean handleCrash(String packageName, boolean isActive, Throwable throwable) {
            // Returning false declines to handle any clone crash here.
            return false;
        }
    }
}
