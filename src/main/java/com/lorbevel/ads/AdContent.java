/*
 * Exposes a loaded ad as an Android view that callers add to their layout.
 */
package com.lorbevel.ads;

import android.view.View;

public interface AdContent {
    View getView();
}
