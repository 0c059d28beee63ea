// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.source.TrackGroupArray): a type in the player listener's callbacks.
package com.google.android.exoplayer2.source;

public class TrackGroupArray {
}
