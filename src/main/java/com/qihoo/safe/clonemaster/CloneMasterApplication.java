package com.qihoo.safe.clonemaster;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;

import com.qihoo.safe.clonemaster.core.CoreConfig;
import com.qihoo.safe.clonemaster.core.core.PluginEnvironment;
import com.qihoo.safe.common.lockscreen.ad.AdViewFactory;
import com.qihoo.safe.common.lockscreen.LockscreenManager;
import com.qihoo.safe.common.lockscreen.config.LockscreenSettings;
import com.parallelspace.doubleaccount.clonemasterpro.R;

/**
 * The app's Application: supplies the engine's configuration and starts the parts nothing else
 * starts.
 */
public class CloneMasterApplication extends Application implements AdViewFactory.Provider {
    /** LockscreenManager holds its listeners weakly, so the tracker lives here. */
    private final com.qihoo.safe.clonemaster.analytics.LockscreenTracker lockscreenTracker =
            new com.qihoo.safe.clonemaster.analytics.LockscreenTracker();

    @Override
    public void onCreate() {
        super.onCreate();
        CoreConfig.setProvider(new HostConfig(this));
        com.qihoo.safe.clonemaster.core.CrashHandler.getInstance().ensureHandler();
        android.content.IntentFilter packages = new android.content.IntentFilter(android.content.Intent.ACTION_PACKAGE_ADDED);
        packages.addAction(android.content.Intent.ACTION_PACKAGE_REMOVED);
        packages.addAction(android.content.Intent.ACTION_PACKAGE_REPLACED);
        packages.addDataScheme("package");
        registerReceiver(new com.qihoo.safe.clonemaster.core.core.PluginBroadcastReceiver(), packages);
        com.qihoo.safe.clonemaster.analytics.EventTracker.INSTANCE.initialize(this);
        com.qihoo.safe.clonemaster.ads.AdManager.INSTANCE.init(this);
        initBilling();
        PluginEnvironment.initDirectories(this);
        com.qihoo.safe.clonemaster.appchooser.packages.AppLoader.getInstance().init(this);
        LockscreenManager.getInstance().init(this, new LockscreenSettings(this), lockscreenNotification());
        LockscreenManager.getInstance().addListener(lockscreenTracker);
    }

    /** The notification the lock screen service runs in the foreground with. */
    private android.app.Notification lockscreenNotification() {
        String channel = "lockscreen";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            ((android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new android.app.NotificationChannel(channel, getString(R.string.app_name), android.app.NotificationManager.IMPORTANCE_MIN));
        }
        return new android.support.v4.app.NotificationCompat.Builder(this, channel)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.lockscreen_notification_text))
                .build();
    }

    /** Ads stay queued until the first purchase query tells AdManager whether the user paid. */
    private void initBilling() {
        final com.qihoo.safe.clonemaster.util.iab.IabHelper helper = com.qihoo.safe.clonemaster.util.iab.IabHelper.create(this);
        try {
            helper.queryInventoryAsync(new com.qihoo.safe.clonemaster.util.iab.IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(com.qihoo.safe.clonemaster.util.iab.IabResult result,
                                                     com.qihoo.safe.clonemaster.util.iab.Inventory inventory) {
                    com.qihoo.safe.clonemaster.ads.AdManager.INSTANCE.setPremium(helper.isPremium());
                }
            });
        } catch (com.qihoo.safe.clonemaster.util.iab.IabHelper.IabAsyncInProgressException | IllegalStateException e) {
            com.qihoo.safe.clonemaster.ads.AdManager.INSTANCE.setPremium(helper.isPremium());
        }
    }

    @Override
    public AdViewFactory getAdViewFactory() {
        return new AdViewFactory() {
            @Override
            public com.qihoo.safe.common.lockscreen.ad.AdView getAdView() {
                return new com.qihoo.safe.clonemaster.ads.LockscreenAdView(CloneMasterApplication.this);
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
                return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public String getHostProcessName() {
            return app.getApplicationInfo().processName;
        }

        @Override
        public String getProcessName() {
            return app.getPackageName();
        }

        @Override
        public String getPluginProcessName() {
            return app.getPackageName();
        }

        @Override
        public ComponentName getHostComponentName() {
            return new ComponentName(app, "com.qihoo.safe.clonemaster.SplashActivity");
        }

        @Override
        public ComponentName getPluginComponentName() {
            return new ComponentName(app, "com.qihoo.safe.clonemaster.LoadingActivity");
        }

        @Override
        public boolean isHostDebug() {
            return (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }

        @Override
        public boolean isPluginDebug() {
            return isHostDebug();
        }

        @Override
        public boolean handleCrash(String packageName, boolean isActive, Throwable throwable) {
            return false;
        }
    }
}
