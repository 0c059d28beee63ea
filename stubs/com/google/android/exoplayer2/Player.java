// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.Player), not served by any registry.
package com.google.android.exoplayer2;

public interface Player {
    int STATE_READY = 3;
}
