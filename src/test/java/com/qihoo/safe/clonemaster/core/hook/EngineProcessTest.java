/*
 * Exercises the clone engine's process-side pieces under Robolectric. Service hooks wrap a system
 * binder and replace a clone's package argument with the host's. Each hooked call is recorded in
 * HookState's static methodName and methodArgs. PluginCallbackHook installs itself as the
 * Handler.Callback of ActivityThread's main handler. ProcessManager decides the process kind from
 * its name. A crash in a clone process travels as a broadcast to BootReceiver and on to the crash
 * reporter's log. Several tests reset static or private fields by reflection before or after
 * running, because HostProcessInfo, CrashHandler and the main handler keep their state between
 * tests in the same JVM.
 */
package com.qihoo.safe.clonemaster.core.hook;

import android.app.Application;
import android.content.IClipboard;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.qihoo.safe.clonemaster.core.CrashHandler;
import com.qihoo.safe.clonemaster.core.am.ActivityManagerHelper;
import com.qihoo.safe.clonemaster.core.core.PluginExtras;
import com.qihoo.safe.clonemaster.core.core.ProcessManager;
import com.qihoo.safe.clonemaster.core.hook.proxy.PluginCallbackHook;
import com.qihoo.safe.clonemaster.core.hook.service.base.ServiceHook;
import com.qihoo.safe.clonemaster.core.util.CrashActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EngineProcessTest {
    /**
     * Used both as the clone's package name and as its process name.
     */
    private static final String CLONE = "com.example.clone";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void hookedServiceForwardsWithHostPackage() throws Exception {
        final List<Object[]> calls = new ArrayList<>();
        // A dynamic proxy on IClipboard records the argument array of every call. It answers true
        // for boolean methods and null for everything else.
        IClipboard original = (IClipboard) Proxy.newProxyInstance(IClipboard.class.getClassLoader(),
                new Class[]{IClipboard.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // asBinder is answered without recording it, so calls only holds interface
                        // methods.
                        if (method.getName().equals("asBinder")) {
                            return null;
                        }
                        calls.add(args);
                        return method.getReturnType() == boolean.class ? true : null;
                    }
                });
        // Registering under "clipboard" makes the service lookup return this proxy, which the hook
        // then wraps.
        ShadowServiceManager.addBinderService("clipboard", IClipboard.class, original);
        // a clone's process is set up: its hooks go in
        ActivityManagerHelper.INSTANCE.initProcess(CLONE, CLONE, 0);

        // Returns the hook's wrapper around the registered binder, not the binder itself.
        Object proxy = ServiceHookHelper.getServiceProxy("clipboard");
        assertTrue(proxy instanceof IClipboard);
        Method call = null;
        // Keeps the last overload named hasPrimaryClip; if none is found, call stays null and the
        // next step throws.
        for (Method m : IClipboard.class.getMethods()) {
            if (m.getName().equals("hasPrimaryClip")) {
                call = m;
            }
        }
        Object[] args = new Object[call.getParameterTypes().length];
        for (int i = 0; i < args.length; i++) {
            Class<?> t = call.getParameterTypes()[i];
            // Strings get the clone's package, ints 0 and other types null, so the first argument
            // reaches the hook as the clone's name.
            args[i] = t == String.class ? CLONE : t == int.class ? 0 : null;
        }
        assertEquals(true, call.invoke(proxy, args));
        assertEquals(1, calls.size());
        // The proxy saw the host's package in place of the clone's: the hook rewrote the argument
        // before forwarding.
        assertEquals(app.getPackageName(), calls.get(0)[0]);
        // The hook records the call as interface simple name, a dot, then the method name.
        assertEquals("IClipboard.hasPrimaryClip", HookState.methodName);
        assertTrue(HookState.methodArgs.contains(app.getPackageName()));
    }

    @Test
    public void serviceWithoutBinderIsNotHooked() {
        // Names a service with no registered binder, so the hook has nothing to wrap.
        ServiceHook hook = new ServiceHook(app) {
            @Override
            public String getServiceName() {
                return "no_such_service";
            }

            @Override
            public Object getServiceInterface() {
                return null;
            }

            @Override
            protected Hook createHook() {
                return new Hook(app);
            }
        };
        try {
            ((HookState) hook).installHook(app.getClassLoader());
        } catch (Throwable expected) {
            // no binder: nothing is installed
        }
        assertFalse(((HookState) hook).isHooked());
        // With nothing installed, the lookup answers null for that name.
        assertEquals(null, ServiceHookHelper.getServiceProxy("no_such_service"));
    }

    @Test
    public void callbackHookInstallsOnceAndFollowsEnabled() throws Throwable {
        Handler mH = mainHandler();
        setCallback(mH, null); // the main handler as a fresh process has it
        HookState hook = new PluginCallbackHook(app);
        assertFalse(hook.isHooked());
        hook.installHook(app.getClassLoader());
        assertTrue(hook.isHooked());
        Handler.Callback installed = callbackOf(mH);
        // A second install is a no-op: the handler keeps the same callback object.
        hook.installHook(app.getClassLoader());
        assertSame(installed, callbackOf(mH));

        hook.setEnabled(false);
        // Per Handler semantics, a callback answering false lets the handler process the message
        // itself, and true stops it there. Disabled, the hook answers false; enabled, true.
        assertFalse(installed.handleMessage(Message.obtain(mH, 999)));
        hook.setEnabled(true);
        assertTrue(installed.handleMessage(Message.obtain(mH, 999)));
    }

    @Test
    public void failureWhileDispatchingReachesTheLooper() throws Throwable {
        Handler mH = mainHandler();
        // The handler's existing callback throws, and the hook installed next wraps it.
        setCallback(mH, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                throw new IllegalStateException("service failed to start");
            }
        });
        HookState hook = new PluginCallbackHook(app);
        hook.installHook(app.getClassLoader());
        hook.setEnabled(true);
        try {
            // The exception must come out of the hook's callback rather than being caught inside
            // it.
            callbackOf(mH).handleMessage(Message.obtain(mH, 999));
            fail("the failure was swallowed");
        } catch (IllegalStateException expected) {
            // the looper gets it, and with it the crash handler
        } finally {
            // Restores a null callback so later tests in this JVM see a fresh main handler.
            setCallback(mH, null);
        }
    }

    @Test
    public void processWithoutNameCountsAsMain() throws Exception {
        // Without this, ProcessManager would answer from the ActivityThread an earlier test
        // cached.
        dropCachedActivityThread();
        ShadowApplication.setProcessName(null);
        ProcessManager.init();
        assertTrue(ProcessManager.isMainProcess());
    }

    @Test
    public void crashInClonePostsCrashWithHookedCall() throws Exception {
        dropCachedActivityThread();
        // and a new crash handler, installed over the system's handler, which ends the process
        java.lang.reflect.Field handler = CrashHandler.class.getDeclaredField("instance");
        handler.setAccessible(true);
        // Clearing the static instance makes getInstance build a new handler that wraps the
        // default set next.
        handler.set(null, null);
        final List<Throwable> ended = new ArrayList<>();
        // Records the throwable instead of ending the JVM; CrashHandler is expected to pass the
        // crash on to it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                ended.add(e);
            }
        });
        // Host package, then ".P:", then the clone's package is the name that makes ProcessManager
        // report a plugin process.
        ShadowApplication.setProcessName(app.getPackageName() + ".P:" + CLONE);
        ActivityManagerHelper.INSTANCE.initProcess(CLONE, CLONE, 0);
        assertTrue(ProcessManager.isPluginProcess());
        // Set directly so the crash broadcast carries a known last hooked call.
        HookState.methodName = "INotificationManager.enqueueNotificationWithTag";
        HookState.methodArgs = "[" + app.getPackageName() + "]";

        CrashHandler.getInstance().ensureHandler();
        // After ensureHandler, the default handler is CrashHandler's, so this drives its crash
        // path.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        // no handler of the clone's own: the system's ends the process
        assertEquals(1, ended.size());
        assertEquals("boom", ended.get(0).getMessage());

        Intent crash = null;
        // If several crash broadcasts were sent, the last one is checked.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (CrashActions.ACTION_CRASH.equals(i.getAction())) {
                crash = i;
            }
        }
        assertNotNull(crash);
        assertEquals(CLONE, crash.getStringExtra(PluginExtras.EXTRA_PACKAGE));
        assertEquals("INotificationManager.enqueueNotificationWithTag",
                crash.getStringExtra(PluginExtras.EXTRA_METHOD_NAME));
        assertEquals("[" + app.getPackageName() + "]", crash.getStringExtra(PluginExtras.EXTRA_METHOD_ARGS));
        assertNotNull(crash.getBundleExtra(PluginExtras.EXTRA_THROWABLE));
        // the crash goes to the app's receiver declared for it
        assertFalse(app.getPackageManager().queryBroadcastReceivers(
                new Intent(CrashActions.ACTION_CRASH).setPackage(app.getPackageName()), 0).isEmpty());

        // BootReceiver passes it to the crash reporter, which sends it with the hooked call
        new com.qihoo.safe.clonemaster.core.BootReceiver().onReceive(app, crash);
        boolean reported = false;
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag("Crashlytics")) {
            // OR-ing over all log items finds the report wherever it appears among the tag's
            // entries.
            reported |= item.throwable != null && item.msg.contains("method=INotificationManager.enqueueNotificationWithTag");
        }
        assertTrue(reported);
    }

    /** A new process: drops the ActivityThread that an earlier test in this JVM left cached. */
    private static void dropCachedActivityThread() throws Exception {
        // Clears the static field so HostProcessInfo looks up the ActivityThread again.
        java.lang.reflect.Field cached = com.qihoo.safe.clonemaster.core.core.HostProcessInfo.class.getDeclaredField("activityThread");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    private static Handler mainHandler() throws Exception {
        // mH is ActivityThread's private main-thread handler; reflection reads it from the current
        // thread object.
        java.lang.reflect.Field f = Class.forName("android.app.ActivityThread").getDeclaredField("mH");
        f.setAccessible(true);
        Object thread = com.qihoo.safe.clonemaster.core.core.HostProcessInfo.getActivityThread();
        return (Handler) f.get(thread);
    }

    private static void setCallback(Handler handler, Handler.Callback callback) throws Exception {
        // mCallback is Handler's private callback field; the hook is installed by replacing it.
        java.lang.reflect.Field f = Handler.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        f.set(handler, callback);
    }

    private static Handler.Callback callbackOf(Handler handler) throws Exception {
        java.lang.reflect.Field f = Handler.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        return (Handler.Callback) f.get(handler);
    }
}
