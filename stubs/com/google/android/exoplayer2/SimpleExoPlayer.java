// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.SimpleExoPlayer): plays nothing.
package com.google.android.exoplayer2;

public class SimpleExoPlayer implements Player {
    private float volume = 1.0f;

    public void setVolume(float audioVolume) {
        this.volume = audioVolume;
    }
}
