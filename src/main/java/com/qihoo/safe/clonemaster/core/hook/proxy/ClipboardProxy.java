package com.qihoo.safe.clonemaster.core.hook.proxy;

import android.content.Context;

import com.qihoo.safe.clonemaster.core.hook.Hook;

/** Forwards the calls of the service hooked by ClipboardHook, with the host's package for a clone's. */
public class ClipboardProxy extends Hook {
    public ClipboardProxy(Context context) {
        super(context);
    }
}
