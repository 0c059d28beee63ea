package com.qihoo.safe.clonemaster;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;

import com.qihoo.safe.clonemaster.core.CoreConfig;
import com.qihoo.safe.common.lockscreen.ad.AdViewFactory;

/**
 * The app's Application: supplies the engine's configuration and starts the parts nothing else
 * starts.
 */
public class CloneMasterApplication extends Application implements AdViewFactory.Provider {

    @Override
    public void onCreate() {
        super.onCreate();
        CoreConfig.setProvider(new HostConfig(this));
    }

    @Override
    public AdViewFactory getAdViewFactory() {
        return null;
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
            return app.getPackageName() + ":plugin";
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
