/*
 * Installs a PluginCallback as the callback of the main thread's handler, held in the
 * ActivityThread field mH, by writing that Handler's mCallback field reflectively. The callback
 * already present is wrapped, so it still receives each message first. installHook returns early
 * when a PluginCallback is already in place, and isHooked reports using the same type check.
 * setEnabled forwards the hook state to every PluginCallback this object created, so interception
 * can be switched off without removing the callback.
 */
package com.qihoo.safe.clonemaster.core.hook.proxy;

import android.content.Context;
import android.os.Handler;

import com.qihoo.safe.clonemaster.core.core.HostProcessInfo;
import com.qihoo.safe.clonemaster.core.hook.Hook;
import com.qihoo.safe.clonemaster.core.hook.HookState;
import com.qihoo.safe.clonemaster.core.reflect.FieldHelper;
import com.qihoo.safe.clonemaster.core.util.Logger;
import com.qihoo.safe.clonemaster.core.utils.compat.ActivityThreadCompat;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class PluginCallbackHook extends HookState {
    private static final String TAG = PluginCallbackHook.class.getSimpleName();

    /**
     * Callbacks installed by this object, kept so setEnabled can reach them; each successful
     * installHook adds one.
     */
    private List<PluginCallback> hooks = new ArrayList<>(1);

    public PluginCallbackHook(Context context) {
        super(context);
    }

    @Override
    protected Hook getHookConfig() {
        return null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (PluginCallback hook : hooks) {
            hook.setEnabled(enabled);
        }
    }

    @Override
    protected void installHook(ClassLoader hostClassLoader) throws Throwable {
        Field mHField = FieldHelper.getField(ActivityThreadCompat.getActivityThreadClass(), "mH");
        Handler mainRawHandler = (Handler) FieldHelper.readField(mHField, HostProcessInfo.getActivityThread());
        Field cbField = FieldHelper.getField(Handler.class, "mCallback");
        Handler.Callback rawCallback = (Handler.Callback) FieldHelper.readField(cbField, mainRawHandler);
        // Checks the callback's type, so a second install on the same handler cannot wrap one
        // PluginCallback inside another.
        if (PluginCallback.class.isInstance(rawCallback)) {
            Logger.info(TAG, "PluginCallbackHook has installed,skip");
            return;
        }
        PluginCallback hook = new PluginCallback(mainRawHandler, rawCallback);
        // The new callback starts in this hook's current state, because PluginCallback itself
        // starts disabled.
        hook.setEnabled(isEnabled());
        hooks.add(hook);
        // Written last, so the callback is configured and listed in hooks before any message can
        // reach it.
        FieldHelper.writeField(cbField, mainRawHandler, hook);
        Logger.info(TAG, "PluginCallbackHook has installed");

    }

    @Override
    protected boolean isHooked() {
        // Any reflection failure is logged and reported as not hooked.
        boolean out = false;
        try {
            Field mHField = FieldHelper.getField(ActivityThreadCompat.getActivityThreadClass(), "mH");
            Handler mainRawHandler = (Handler) FieldHelper.readField(mHField, HostProcessInfo.getActivityThread());
            Field cbField = FieldHelper.getField(Handler.class, "mCallback");
            Object currCallback = FieldHelper.readField(cbField, mainRawHandler);
            out = PluginCallback.class.isInstance(currCallback);
        }catch (Exception e){
            Logger.error(TAG, "isHooked exception", e);
        }
        return out;
    }
}
