// Stand-in for toro's ExoPlayer view helper im.ene.toro.exoplayer.SimpleExoPlayerViewHelper, not served by any registry: plays nothing, reports states.
package im.ene.toro.exoplayer;

import android.net.Uri;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import im.ene.toro.ToroPlayer;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.widget.Container;

/**
 * Drives the SimpleExoPlayerView of a row. The player renders nothing: it is ready at once, and
 * play and pause report the states a real player would.
 */
public class SimpleExoPlayerViewHelper {
    private final SimpleExoPlayerView playerView;
    private Player.EventListener playerListener;
    private ToroPlayer.EventListener eventListener;
    private SimpleExoPlayer player;
    private PlaybackInfo playbackInfo = new PlaybackInfo();
    private boolean playing;

    public SimpleExoPlayerViewHelper(Container container, ToroPlayer player, Uri mediaUri) {
        this.playerView = (SimpleExoPlayerView) player.getPlayerView();
    }

    public void setEventListener(Player.EventListener listener) {
        playerListener = listener;
    }

    public void addPlayerEventListener(ToroPlayer.EventListener listener) {
        eventListener = listener;
    }

    /** Sets the player up for the media, resuming from the given info. */
    public void initialize(PlaybackInfo info) {
        if (info != null) {
            playbackInfo = info;
        }
        if (player == null) {
            player = new SimpleExoPlayer();
            playerView.setPlayer(player);
            if (eventListener != null) {
                eventListener.onBuffering();
            }
            reportState(false);
        }
    }

    public void play() {
        if (player != null && !playing) {
            playing = true;
            reportState(true);
            if (eventListener != null) {
                eventListener.onPlaying();
            }
        }
    }

    public void pause() {
        if (playing) {
            playing = false;
            reportState(false);
            if (eventListener != null) {
                eventListener.onPaused();
            }
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public PlaybackInfo getLatestPlaybackInfo() {
        return playbackInfo;
    }

    public void release() {
        playing = false;
        player = null;
        playerView.setPlayer(null);
    }

    private void reportState(boolean playWhenReady) {
        if (playerListener != null) {
            playerListener.onPlayerStateChanged(playWhenReady, Player.STATE_READY);
        }
    }
}
