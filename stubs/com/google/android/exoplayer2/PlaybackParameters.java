// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.PlaybackParameters): a type in the player listener's callbacks.
package com.google.android.exoplayer2;

public class PlaybackParameters {
}
