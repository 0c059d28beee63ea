/*
 * Replaces one system service, looked up by name, with a proxy inside the service manager's cache.
 * installBase gets the service's binder and interface object, makes the Hook from createHook, and
 * gives it the real service and the enabled state. It then builds two proxies: one over the
 * service's interfaces, with the Hook as handler, and one IBinder that hands out the first. It
 * registers both with ServiceHookManager and then writes the IBinder proxy into ServiceManager's
 * sCache. isHooked checks that the cached binder still leads to the registered proxy.
 */
package com.qihoo.safe.clonemaster.core.hook.service.base;

import android.content.Context;
import android.os.IBinder;
import android.os.ServiceManager;

import com.qihoo.safe.clonemaster.core.hook.Hook;
import com.qihoo.safe.clonemaster.core.hook.HookState;
import com.qihoo.safe.clonemaster.core.hook.ServiceHookHelper;
import com.qihoo.safe.clonemaster.core.hook.ServiceHookManager;
import com.qihoo.safe.clonemaster.core.reflect.FieldHelper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hooks one system service: the service manager's cache gets a binder whose local interface is a
 * proxy of the service's interface, handled by createHook().
 */
public abstract class ServiceHook extends HookState {
    /**
     * The Hook that handles every call on the interface proxy; it is null until installBase runs,
     * and getHookConfig returns it as it is.
     */
    private Hook hook;

    public ServiceHook(Context context) {
        super(context);
    }

    public abstract String getServiceName();

    public abstract Object getServiceInterface() throws Exception;

    protected abstract Hook createHook();

    @Override
    protected Hook getHookConfig() {
        return hook;
    }

    @Override
    protected void installHook(ClassLoader classLoader) throws Throwable {
        installBase(classLoader);
    }

    /** Puts the proxy of the named service in the service manager's cache. */
    final void installBase(ClassLoader classLoader) throws Throwable {
        final String name = getServiceName();
        final IBinder binder = ServiceHookHelper.getServiceBinder(name);
        Object service = getServiceInterface();
        // If either the binder or the interface object is missing, the install stops here, before
        // any hook is created or anything is changed.
        if (binder == null || service == null) {
            throw new IllegalStateException("service not found: " + name);
        }
        // A new Hook is made on each install and keeps the real service as its original, so the
        // calls it handles can still be forwarded there.
        hook = createHook();
        hook.setOriginal(service);
        hook.setEnabled(isEnabled());
        List<Class<?>> interfaces = new ArrayList<Class<?>>();
        // getInterfaces lists only the interfaces a class declares itself, so the loop walks every
        // superclass as well; an interface implemented by a parent class would otherwise be
        // missing from the proxy.
        for (Class<?> c = service.getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                interfaces.add(i);
            }
        }
        // When classLoader is null, the service class's own loader is used.
        ClassLoader loader = classLoader != null ? classLoader : service.getClass().getClassLoader();
        final Object proxy = Proxy.newProxyInstance(loader, interfaces.toArray(new Class[0]), hook);
        IBinder proxyBinder = (IBinder) Proxy.newProxyInstance(loader, new Class[]{IBinder.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object p, Method method, Object[] args) throws Throwable {
                        // Every descriptor, even an empty one, is answered with the interface
                        // proxy; isHooked depends on this.
                        if ("queryLocalInterface".equals(method.getName())) {
                            return proxy;
                        }
                        try {
                            // Every other IBinder method goes to the real binder. Unwrapping
                            // InvocationTargetException rethrows what the binder itself threw,
                            // such as a RemoteException.
                            return method.invoke(binder, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
        ServiceHookManager.register(name, binder, service, proxy, proxyBinder);
        // The cache is written last, so if any earlier step throws, the cache still holds the real
        // binder.
        getServiceCache().put(name, proxyBinder);
    }

    @Override
    protected boolean isHooked() {
        try {
            IBinder cached = getServiceCache().get(getServiceName());
            // The service counts as hooked only when the cached binder's local interface is the
            // same object that ServiceHookHelper reports for the name. Any exception, such as a
            // failed reflective read, counts as not hooked.
            return cached != null && ServiceHookHelper.getServiceProxy(getServiceName()) != null
                    && cached.queryLocalInterface("") == ServiceHookHelper.getServiceProxy(getServiceName());
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, IBinder> getServiceCache() throws Exception {
        // sCache is a static field, so it is read with a null target.
        return (Map<String, IBinder>) FieldHelper.readField(FieldHelper.getField(ServiceManager.class, "sCache"), (Object) null);
    }
}
