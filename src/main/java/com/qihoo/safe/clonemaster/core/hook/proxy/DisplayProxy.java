package com.qihoo.safe.clonemaster.core.hook.proxy;

import android.content.Context;

import com.qihoo.safe.clonemaster.core.hook.Hook;

/** Forwards the calls of the service hooked by DisplayHook, with the host's package for a clone's. */
public class DisplayProxy extends Hook {
    public DisplayProxy(Context context) {
        super(context);
    }
}
