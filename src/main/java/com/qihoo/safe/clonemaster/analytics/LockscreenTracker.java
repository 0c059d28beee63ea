/*
 * Passes lockscreen callbacks to the EventTracker singleton. Each listener method calls the
 * matching lockscreen method, which logs a Firebase event, and the user-enabling flag is passed
 * through.
 */
package com.qihoo.safe.clonemaster.analytics;

import com.qihoo.safe.common.lockscreen.LockscreenManager;

public class LockscreenTracker implements LockscreenManager.LockscreenListener {

    /**
     * EventTracker.initialize must have run before any callback fires.
     */
    private EventTracker tracker = EventTracker.INSTANCE;

    @Override
    public void onShow() {
        tracker.onLockscreenShow();
    }

    @Override
    public void onHide() {
        tracker.onLockscreenHide();
    }

    @Override
    public void onCancelled() {
        tracker.onLockscreenCancelled();
    }

    @Override
    public void onPresent() {
        tracker.onLockscreenPresent();
    }

    @Override
    public void onStartUserEnabling() {
        tracker.onEnterLockscreenUserEnabling();
    }

    @Override
    public void onUserEnablingLeft(boolean userEnabled) {
        tracker.onLeaveLockscreenUserEnabling(userEnabled);
    }
}
