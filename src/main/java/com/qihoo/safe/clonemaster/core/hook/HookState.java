package com.qihoo.safe.clonemaster.core.hook;

import android.content.Context;

/**
 * One hook of a clone's process: installs itself and can be turned on and off. The last hooked
 * call (methodName, methodArgs) goes into crash reports.
 */
public abstract class HookState {
    public static volatile String methodName;
    public static volatile String methodArgs;

    protected final Context mContext;
    private boolean enabled = true;

    public HookState(Context context) {
        mContext = context;
    }

    /** The invocation handler of this hook, or null when it has none. */
    protected abstract Hook getHookConfig();

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        Hook hook = getHookConfig();
        if (hook != null) {
            hook.setEnabled(enabled);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    protected abstract void installHook(ClassLoader classLoader) throws Throwable;

    protected abstract boolean isHooked();
}
