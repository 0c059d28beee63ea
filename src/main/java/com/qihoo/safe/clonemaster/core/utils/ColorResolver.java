/*
 * Thin static wrapper over ContextCompat.getColor that returns a colour resource as an ARGB int on
 * any API level; the private constructor prevents instances.
 */
package com.qihoo.safe.clonemaster.core.utils;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;

/**
 * Resolves colour resources against the context's theme.
 */
public final class ColorResolver {
    private ColorResolver() {
    }

    public static int getColor(Context context, @ColorRes int id) {
        return ContextCompat.getColor(context, id);
    }
}
