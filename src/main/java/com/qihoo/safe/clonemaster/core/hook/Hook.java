/*
 * Handles calls to a dynamic proxy of a service interface. When the hook is enabled and the
 * calling process has a ProcessRecord, any String argument equal to one of that record's package
 * names is replaced with the host's package name. The call is then recorded in HookState for crash
 * reports and forwarded reflectively to the original. setOriginal must be called before the first
 * call reaches invoke.
 */
package com.qihoo.safe.clonemaster.core.hook;

import android.content.Context;

import com.qihoo.safe.clonemaster.core.am.ActivityManagerHelper;
import com.qihoo.safe.clonemaster.core.am.ProcessRecord;
import com.qihoo.safe.clonemaster.core.runtime.ContextHolder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Invocation handler of a hooked service: forwards each call to the original service, with the
 * host's package name in place of a clone's package name among the arguments.
 */
public class Hook implements InvocationHandler {
    protected final Context mContext;
    private Object original;
    private boolean enabled = true;

    public Hook(Context context) {
        mContext = context;
    }

    public void setOriginal(Object original) {
        this.original = original;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (enabled && args != null) {
            ProcessRecord record = ActivityManagerHelper.INSTANCE.findProcessRecord(android.os.Process.myPid());
            if (record != null) {
                String host = ContextHolder.getInstance().getHostContext().getPackageName();
                for (int i = 0; i < args.length; i++) {
                    // Only whole-string matches are replaced, and the caller's args array is
                    // changed in place.
                    if (args[i] instanceof String && record.packageNames.contains(args[i])) {
                        args[i] = host;
                    }
                }
            }
        }
        // Recorded after the replacement, so crash reports show the host's package, for example
        // with a name like "IClipboard.getPrimaryClip".
        HookState.methodName = method.getDeclaringClass().getSimpleName() + "." + method.getName();
        HookState.methodArgs = args == null ? null : Arrays.toString(args);
        try {
            return method.invoke(original, args);
        } catch (InvocationTargetException e) {
            // Rethrowing the cause lets the caller see the service's own exception, such as
            // RemoteException, instead of the reflection wrapper.
            throw e.getCause();
        }
    }
}
