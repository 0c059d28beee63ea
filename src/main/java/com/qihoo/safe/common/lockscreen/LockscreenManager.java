/*
 * Keeps a single lockscreen state for the process: a dynamically registered screen receiver turns
 * SCREEN_OFF, SCREEN_ON and USER_PRESENT broadcasts into show, hide or cancel decisions. Every
 * state change and user-enabling step is fanned out to a list of weakly held listeners through one
 * dispatch method. Commands about the user's enable choice are not handled here but sent as
 * intents to LockscreenCommandService. init must run first: context and settings stay null until
 * then, and monitoring, showing and sending commands all read them.
 */
package com.qihoo.safe.common.lockscreen;

import android.app.KeyguardManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.text.TextUtils;

import com.qihoo.safe.common.lockscreen.config.LockscreenSettings;
import com.qihoo.safe.common.lockscreen.util.LockscreenLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 锁屏管理类
 *
 * Singleton that watches screen broadcasts and tells weakly held listeners when the lockscreen
 * shows, hides or is cancelled.
 */
public class LockscreenManager  {
    private static final String TAG = LockscreenManager.class.getSimpleName();

    /**
     * Created eagerly when the class loads, so getInstance never returns null, but its fields stay
     * unset until init runs.
     */
    private static LockscreenManager INSTANCE = new LockscreenManager();
    /**
     * Passed as the extra vararg by the single-argument dispatchEvent; only LEAVE_USER_ENABLING
     * reads an argument, and that event is never dispatched through that overload.
     */
    private static final Object LOCK = new Object();

    /**
     * context used to start the activity and the command service.
     */
    private Context context;

    /**
     * lockscreen configuration.
     */
    private LockscreenSettings settings;

    /**
     * notification sent along with the user-enable command.
     */
    private Notification notification;

    /**
     * ScreenReceiver which monitor SCREEN_ON, SCREEN_OFF and USER_PRESENT.
     */
    private ScreenReceiver screenReceiver;
    /**
     * whether the lockscreen is shown; SHOW and HIDE are dispatched only when this changes.
     */
    private boolean lockscreenShown = false;

    /**
     * Each listener is held through a WeakReference so registering does not keep it alive; cleared
     * references are pruned whenever addListener, removeListener or dispatchEvent walks the list.
     */
    private List<WeakReference<LockscreenListener>> listeners = new ArrayList<>();


    private LockscreenManager() {
    }

    public static LockscreenManager getInstance() {
        return INSTANCE;
    }

    /**
     * Called once by the Application: assigns the context, settings and the notification the
     * service runs in the foreground with, then starts the service if the lockscreen is enabled
     * (a boot or a restarted process brings it back this way).
     */
    public void init(Context context, LockscreenSettings settings, Notification notification) {
        // The application context is stored because this singleton outlives whatever component
        // passes its own context in.
        this.context = context.getApplicationContext();
        this.settings = settings;
        this.notification = notification;
        // The service is started on every init call, with the same notification that
        // setLockscreenUserEnabled later attaches to its command intent.
        LockscreenService.startLockscreenService(this.context, notification);
    }

    public LockscreenSettings getSettings() {
        return settings;
    }

    boolean isShown() {
        return lockscreenShown;
    }

    void showLockscreen() {
        LockscreenLog.debug(TAG, "showLockscreen");
        // When this setting is off the call does nothing at all: lockscreenShown stays as it was,
        // no activity starts and no SHOW is sent.
        if (!getSettings().isMutualExcludeEnabled()) {
            LockscreenLog.debug(TAG, "not enabled");
            return;
        }

        // The activity is started on every call, but SHOW goes out only on a false-to-true change;
        // two SCREEN_OFF broadcasts in a row start the activity twice and dispatch SHOW once.
        boolean statusChanged = !lockscreenShown;
        lockscreenShown = true;
        // Before init the activity launch is skipped, yet the flag is still set and SHOW still
        // dispatched.
        if (context != null) {
            LockscreenActivity.start(context);
        }
        if (statusChanged) {
            dispatchEvent(LockscreenEvent.SHOW);
        }
    }

    void hideLockscreen() {
        LockscreenLog.debug(TAG, "hideLockscreen");
        // Unlike showLockscreen there is no settings check; HIDE is sent only if the flag was
        // true, so repeated USER_PRESENT broadcasts produce one HIDE.
        boolean statusChanged = lockscreenShown;
        lockscreenShown = false;
        if (statusChanged) {
            dispatchEvent(LockscreenEvent.HIDE);
        }
    }

    /**
     * Duplicates are matched by identity, and registering the same listener twice keeps a single
     * entry; a null listener is stored as an already cleared reference and pruned on the next
     * scan.
     */
    public void addListener(LockscreenListener listener) {
        boolean exists = false;
        Iterator<WeakReference<LockscreenListener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            WeakReference<LockscreenListener> ref = iterator.next();
            LockscreenListener referent = ref.get();
            if (referent == null) {
                iterator.remove();
            } else {
                if (referent == listener) {
                    exists = true;
                }
            }
        }
        if (!exists) {
            listeners.add(new WeakReference<>(listener));
        }
    }

    /**
     * Removes every entry referring to this exact instance and drops cleared references on the
     * way.
     */
    public void removeListener(LockscreenListener listener) {
        Iterator<WeakReference<LockscreenListener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            WeakReference<LockscreenListener> ref = iterator.next();
            LockscreenListener referent = ref.get();
            if (referent == null) {
                iterator.remove();
            } else if (referent == listener) {
                iterator.remove();
            }
        }
    }

    /**
     * Shared path for events that carry no payload; LOCK fills the vararg so the general overload
     * can be reused.
     */
    private void dispatchEvent(LockscreenEvent event) {
        dispatchEvent(event, LOCK);
    }

    private void dispatchEvent(LockscreenEvent event, Object... args) {
        LockscreenLog.debugFormat(TAG, "notifyStateChanged: %s", event);
        Iterator<WeakReference<LockscreenListener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            WeakReference<LockscreenListener> ref = iterator.next();
            LockscreenListener listener = ref.get();
            if (listener == null) {
                iterator.remove();
            } else {
                // Listeners are called in registration order on the caller's thread, and each
                // event maps to exactly one callback.
                switch (event) {
                    case SHOW:
                        listener.onShow();
                        break;
                    case HIDE:
                        listener.onHide();
                        break;
                    case PRESENT:
                        listener.onPresent();
                        break;
                    case CANCELLED:
                        listener.onCancelled();
                        break;
                    case START_USER_ENABLING:
                        listener.onStartUserEnabling();
                        break;
                    case LEAVE_USER_ENABLING:
                        // args[0] must be a Boolean here; leaveUserEnabling is the only caller
                        // that supplies one.
                        listener.onUserEnablingLeft((boolean) args[0]);
                        break;
                }
            }
        }
    }

    /**
     * Dispatches PRESENT without touching lockscreenShown.
     */
    void present() {
        dispatchEvent(LockscreenEvent.PRESENT);
    }

    void startUserEnabling() {
        dispatchEvent(LockscreenEvent.START_USER_ENABLING);
    }

    void leaveUserEnabling(boolean result) {
        dispatchEvent(LockscreenEvent.LEAVE_USER_ENABLING, result);
    }

    /**
     * Idempotent: a receiver is created and registered only when none exists, so repeated calls
     * register once.
     */
    void startMonitor() {
        LockscreenLog.debugFormat(TAG, "startMonitor: %s", screenReceiver);
        // The receiver's constructor reads the outer context, so this must not run before init.
        if (screenReceiver == null) {
            screenReceiver = new ScreenReceiver();
            screenReceiver.register(context);
        }
    }

    void stopMonitor() {
        LockscreenLog.debugFormat(TAG, "stopMonitor: %s", screenReceiver);
        if (screenReceiver != null) {
            screenReceiver.unregister(context);
            // Clearing the field lets a later startMonitor build and register a fresh receiver.
            screenReceiver = null;
        }
    }

    /**
     * Before init this is a silent no-op; otherwise the decision is left to
     * LockscreenCommandService via this action.
     */
    public void startUserEnablingIfNeed() {
        LockscreenLog.debug(TAG, "startUserEnablingIfNeed");
        if (context != null) {
            Intent intent = new Intent(context, LockscreenCommandService.class);
            intent.setAction("com.qihoo.safe.common.lockscreen.ACTION_START_USER_ENABLING_IF_NEED");
            context.startService(intent);
        }
    }

    public void userEnableLockscreen() {
        LockscreenLog.debug(TAG, "userEnableLockscreen");
        setLockscreenUserEnabled(true);
    }

    public void userDisableLockscreen() {
        LockscreenLog.debug(TAG, "userDisableLockscreen");
        setLockscreenUserEnabled(false);
    }

    /**
     * Both enable and disable funnel here; the service receives the stored notification under
     * "notification" and the choice under "enabled".
     */
    private void setLockscreenUserEnabled(boolean enable) {
        LockscreenLog.debugFormat(TAG, "setLockscreenUserEnabled: %b", enable);
        if (context != null) {
            Intent intent = new Intent(context, LockscreenCommandService.class);
            intent.setAction("com.qihoo.safe.common.lockscreen.ACTION_USER_ENABLE");
            intent.putExtra("notification", notification);
            intent.putExtra("enabled", enable);
            context.startService(intent);
        }
    }

    private enum LockscreenEvent {
        SHOW,
        HIDE,
        PRESENT,
        CANCELLED,
        START_USER_ENABLING,
        LEAVE_USER_ENABLING
    }

    public interface LockscreenListener {

        void onShow();

        void onUserEnablingLeft(boolean result);

        void onHide();

        void onCancelled();

        void onPresent();

        void onStartUserEnabling();

    }

    /**
     * Inner class so its handlers can call the manager's showLockscreen, hideLockscreen and
     * dispatchEvent directly.
     */
    private class ScreenReceiver extends BroadcastReceiver {
        private final String TAG = ScreenReceiver.class.getSimpleName();

        private final PowerManager powerManager;
        private final KeyguardManager keyguardManager;

        ScreenReceiver() {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LockscreenLog.debugFormat(TAG, "onReceive: %s", intent);
            // Broadcasts without an action, and actions other than the three registered ones, are
            // ignored.
            if (!TextUtils.isEmpty(intent.getAction())) {
                switch (intent.getAction()) {
                    case Intent.ACTION_SCREEN_OFF:
                        onScreenOff();
                        break;
                    case Intent.ACTION_SCREEN_ON:
                        onScreenOn();
                        break;
                    case Intent.ACTION_USER_PRESENT:
                        onUserPresent();
                        break;
                }
            }
        }

        private void onScreenOn() {
            LockscreenLog.debug(TAG, "onScreenOn");
            isLocked();
        }

        private void onScreenOff() {
            LockscreenLog.debug(TAG, "onScreenOff");
            // A SCREEN_OFF while isLocked is false sends CANCELLED and leaves lockscreenShown
            // unchanged.
            boolean isLocked = isLocked();
            if (isLocked) {
                showLockscreen();
            } else {
                dispatchEvent(LockscreenEvent.CANCELLED);
            }
        }

        private void onUserPresent() {
            LockscreenLog.debug(TAG, "onUserPresent");
            hideLockscreen();
        }

        private boolean isLocked() {
            final boolean screenOn = powerManager.isScreenOn();
            final boolean isKeyguardLocked = keyguardManager.isKeyguardLocked();
            LockscreenLog.debugFormat(TAG, "PowerManager.isScreenOn? %b, KeyguardManager.isScreenLocked? %b", screenOn, isKeyguardLocked);
            // Counts as locked when the keyguard is up or the screen is off; for example screen
            // off with no keyguard still returns true.
            return isKeyguardLocked || !screenOn;
        }

        private void register(Context context) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            context.registerReceiver(this, filter);
        }

        private void unregister(Context context) {
            // Any failure, such as unregistering a receiver that is not registered, is logged and
            // swallowed so stopMonitor can still clear its field.
            try {
                context.unregisterReceiver(this);
            } catch (Exception e) {
                LockscreenLog.error(TAG, "unregister failed", e);
            }
        }
    }
}
