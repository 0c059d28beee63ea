package com.qihoo.safe.clonemaster.core.hook.proxy;

import android.content.Context;

import com.qihoo.safe.clonemaster.core.hook.Hook;

/** Forwards the calls of the service hooked by MediaRouterHook, with the host's package for a clone's. */
public class MediaRouterProxy extends Hook {
    public MediaRouterProxy(Context context) {
        super(context);
    }
}
