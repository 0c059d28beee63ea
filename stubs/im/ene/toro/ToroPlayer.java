// Stand-in for toro's player interface im.ene.toro.ToroPlayer (list video library), not served by any registry.
package im.ene.toro;

import android.view.View;

import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.widget.Container;

/** A list row that plays media inside a Container. */
public interface ToroPlayer {
    /** The view the media is rendered into. */
    View getPlayerView();

    /** The current playback info. */
    PlaybackInfo getCurrentPlaybackInfo();

    /** Sets the player up, resuming from the given info. */
    void initialize(Container container, PlaybackInfo playbackInfo);

    /** Releases the player. */
    void release();

    /** Starts playback. */
    void play();

    /** Pauses playback. */
    void pause();

    /** Whether it is playing. */
    boolean isPlaying();

    /** Whether it wants to play now. */
    boolean wantsToPlay();

    /** Its order among the container's players. */
    int getPlayerOrder();

    /** The container's scroll state changed. */
    void onContainerScrollStateChange(Container container, int scrollState);

    /** Playback event listener. */
    interface EventListener {
        void onBuffering();

        void onPlaying();

        void onPaused();

        void onCompleted(Container container, ToroPlayer player);
    }
}
