// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.trackselection.TrackSelectionArray): a type in the player listener's callbacks.
package com.google.android.exoplayer2.trackselection;

public class TrackSelectionArray {
}
