package com.qihoo.safe.clonemaster.core.hook.proxy;

import android.content.Context;

import com.qihoo.safe.clonemaster.core.hook.Hook;

/** Forwards the calls of the service hooked by DevicePolicyHook, with the host's package for a clone's. */
public class DevicePolicyProxy extends Hook {
    public DevicePolicyProxy(Context context) {
        super(context);
    }
}
