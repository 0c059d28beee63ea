/*
 * Hooks the "location" system service with a LocationProxy. The static fixLocationManager repoints
 * a context's LocationManager at the proxy, so calls made through an existing manager also reach
 * the hook.
 */
package com.qihoo.safe.clonemaster.core.hook.service;

import android.content.Context;
import android.location.LocationManager;

import com.qihoo.safe.clonemaster.core.hook.Hook;
import com.qihoo.safe.clonemaster.core.hook.ServiceHookHelper;
import com.qihoo.safe.clonemaster.core.hook.proxy.LocationProxy;
import com.qihoo.safe.clonemaster.core.hook.service.base.ServiceHook;
import com.qihoo.safe.clonemaster.core.reflect.ReflectException;
import com.qihoo.safe.clonemaster.core.reflect.ReflectHelper;
import com.qihoo.safe.clonemaster.core.util.Logger;
import com.qihoo.safe.clonemaster.core.binder.services.LocationServiceBinder;

import mirror.android.location.LocationManagerRef;

public class LocationHook extends ServiceHook {

    private static final String TAG = LocationHook.class.getSimpleName();

    public LocationHook(Context context) {
        super(context);
    }

    @Override
    public String getServiceName() {
        return "location";
    }

    @Override
    public Object getServiceInterface() throws Exception {
        return LocationServiceBinder.asLocationManager(ServiceHookHelper.getServiceBinder(getServiceName()));
    }

    @Override
    protected Hook createHook() {
        return new LocationProxy(mContext);
    }

    /**
     * The proxy is looked up under Context.LOCATION_SERVICE, the same "location" name that
     * getServiceName returns. This ties the manager patch to this hook's proxy.
     */
    public static void fixLocationManager(Context context) {
        // The patch runs only when LocationManagerRef.TYPE resolved; otherwise the manager is left
        // untouched.
        if(LocationManagerRef.TYPE != null) {
            // The manager is obtained from the context the caller passes in. Different contexts
            // may therefore need separate calls.
            LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

            try {
                // Reflection replaces the manager's private mService field with the service proxy.
                ReflectHelper.on(locationManager).setField("mService", ServiceHookHelper.getServiceProxy(Context.LOCATION_SERVICE));
            } catch (ReflectException e) {
                // A failed field write is logged and swallowed. The manager then keeps its
                // original service reference.
                Logger.e(TAG, "fixContextLocationManager exception", e);
            }
        }
    }
}
