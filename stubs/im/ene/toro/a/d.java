// Stand-in for toro's obfuscated ExoPlayer helper `a.d` (im.ene.toro.a), not served by any registry: plays nothing, reports states.
package im.ene.toro.a;

import android.net.Uri;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.n;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import im.ene.toro.e;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.widget.Container;

/**
 * Drives the SimpleExoPlayerView of a row. The player renders nothing: it is ready at once, and
 * play and pause report the states a real player would.
 */
public class d {
    private final SimpleExoPlayerView playerView;
    private n.a_2 playerListener;
    private e.a_2 eventListener;
    private SimpleExoPlayer player;
    private PlaybackInfo playbackInfo = new PlaybackInfo();
    private boolean playing;

    public d(Container container, e playable, Uri mediaUri) {
        this.playerView = (SimpleExoPlayerView) playable.a();
    }

    public void a(n.a_2 listener) {
        playerListener = listener;
    }

    public void a(e.a_2 listener) {
        eventListener = listener;
    }

    /** Sets the player up for the media, resuming from the given info. */
    public void a(PlaybackInfo info) {
        if (info != null) {
            playbackInfo = info;
        }
        if (player == null) {
            player = new SimpleExoPlayer();
            playerView.setPlayer(player);
            if (eventListener != null) {
                eventListener.a();
            }
            reportState(false);
        }
    }

    /** Play. */
    public void a() {
        if (player != null && !playing) {
            playing = true;
            reportState(true);
            if (eventListener != null) {
                eventListener.b();
            }
        }
    }

    /** Pause. */
    public void b() {
        if (playing) {
            playing = false;
            reportState(false);
            if (eventListener != null) {
                eventListener.c();
            }
        }
    }

    public boolean c() {
        return playing;
    }

    public PlaybackInfo d() {
        return playbackInfo;
    }

    /** Release. */
    public void e() {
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
