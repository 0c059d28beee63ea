/*
 * Hooks the "input_method" system service with an InputMethodProxy. After the base install, it
 * clears the InputMethodManager static singleton so that a stale instance holding the old service
 * is not reused, then immediately looks the manager up again.
 */
package com.qihoo.safe.clonemaster.core.hook.service;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.qihoo.safe.clonemaster.core.hook.Hook;
import com.qihoo.safe.clonemaster.core.hook.ServiceHookHelper;
import com.qihoo.safe.clonemaster.core.hook.proxy.InputMethodProxy;
import com.qihoo.safe.clonemaster.core.hook.service.base.ServiceHook;
import com.qihoo.safe.clonemaster.core.reflect.ReflectField;
import com.qihoo.safe.clonemaster.core.util.binder.InputMethodServiceBinder;

public class InputMethodHook extends ServiceHook {
    public InputMethodHook(Context context) {
        super(context);
    }

    @Override
    public String getServiceName() {
        return "input_method";
    }

    @Override
    public Object getServiceInterface() throws Exception {
        return InputMethodServiceBinder.asInputMethodManager(ServiceHookHelper.getServiceBinder(getServiceName()));
    }


    @Override
    protected void installHook(ClassLoader classLoader) throws Throwable {
        super.installHook(classLoader);
        // The static field sInstance is cleared only when it is already set. A null field is left
        // alone.
        if (ReflectField.getField(InputMethodManager.class, "sInstance") != null) {
            ReflectField.setField(InputMethodManager.class, "sInstance", null);
        }
        // The return value is discarded. The call is made only to have the manager looked up again
        // now that the cached instance is gone and the hook is installed.
        mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected Hook createHook() {
        return new InputMethodProxy(mContext);
    }
}
