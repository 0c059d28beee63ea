/*
 * Video news row that takes part in Toro autoplay through ToroPlayer. bind sizes the player by the
 * media's aspect ratio, parses the content URL into mediaUri and shows the preview image and play
 * icon. initialize builds a SimpleExoPlayerViewHelper for mediaUri once, and play, pause and
 * release forward to that helper. Playback events fade the preview and icon out while playing and
 * back in on pause, and the player is muted each time it becomes ready. release drops the helper
 * so the next initialize uses a newly bound URI.
 */
package com.qihoo.safe.clonemaster.news;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.core.util.Logger;

import im.ene.toro.ToroPlayer;
import im.ene.toro.ToroUtil;
import im.ene.toro.exoplayer.SimpleExoPlayerViewHelper;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.widget.Container;

import java.util.Locale;

public class VideoNewsViewHolder extends BasicNewsViewHolder implements ToroPlayer {
    private static final String TAG = VideoNewsViewHolder.class.getSimpleName();

    /**
     * Its getPlayer() is read in the state listener to mute playback.
     */
    @BindView(R.id.player)
    SimpleExoPlayerView player;

    /**
     * Its constraints are rewritten on each bind to set the player's ratio.
     */
    @BindView(R.id.content)
    ConstraintLayout content;

    @BindView(R.id.preview)
    ImageView preview;

    @BindView(R.id.playIcon)
    View playIcon;

    /**
     * Read only when the helper is created, so a new item's URI takes effect only after release()
     * has released the old helper.
     */
    private Uri mediaUri;
    /**
     * Null until initialize runs with a mediaUri, and null again after release().
     */
    private SimpleExoPlayerViewHelper playbackHelper;

    public VideoNewsViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    @Override
    public void bind(News news, @Nullable OnNewsClickListener listener) {
        super.bind(news, listener);

        final Context context = itemView.getContext();
        NewsMedia media = news.media;

        // Cloning the current constraints and changing only the player's ratio leaves the layout's
        // other constraints as inflated.
        ConstraintSet cs = new ConstraintSet();
        cs.clone(content);

        // Locale.ENGLISH keeps a dot as the decimal mark in comma locales; e.g. ratio 1.7777778
        // gives "1.78:1", and ratio 0 gives "0.00:1".
        String ratioText = String.format(Locale.ENGLISH, "%.2f:1", media.aspectRatio);
        cs.setDimensionRatio(player.getId(), ratioText);
        cs.applyTo(content);

        // If parsing throws, mediaUri is cleared so no earlier item's video plays for this one.
        try {
            // Uri.parse throws on a null contentUrl, which the catch turns into a null mediaUri.
            mediaUri = Uri.parse(media.contentUrl);
        } catch (Exception e) {
            mediaUri = null;
            Logger.e(TAG, "invalid URL: ", e);
        }

        // The overlays are reset on every bind because a recycled row may have faded them out
        // while its earlier video played.
        Glide.with(context).load(media.previewUrl)
                .placeholder(R.color.color_place_holder)
                .into(preview);
        preview.setVisibility(View.VISIBLE);
        playIcon.setVisibility(View.VISIBLE);
    }

    // the view the video is rendered into
    @NonNull
    @Override
    public View getPlayerView() {
        return player;
    }

    // current playback state, or an empty one when no player is set up
    @NonNull
    @Override
    public PlaybackInfo getCurrentPlaybackInfo() {
        return playbackHelper != null ? playbackHelper.getLatestPlaybackInfo() : new PlaybackInfo();
    }

    // creates the player helper on first use, then applies the given playback state
    @Override
    public void initialize(@NonNull Container container, @Nullable PlaybackInfo playbackInfo) {
        // With a null mediaUri no helper is made, and play, pause and isPlaying then do nothing.
        if (playbackHelper == null) {
            if (mediaUri != null) {
                playbackHelper = new SimpleExoPlayerViewHelper(container, this, mediaUri);
                // Listeners are added once, right after creation, so they live exactly as long as
                // this helper.
                playbackHelper.setEventListener(new Player.EventListener() {
                    @Override
                    public void onTimelineChanged(Timeline timeline, Object manifest) {

                    }

                    @Override
                    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                    }

                    @Override
                    public void onLoadingChanged(boolean isLoading) {

                    }

                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        // READY can be reached more than once, e.g. after buffering, so the volume
                        // goes back to 0 each time, undoing any change made in between.
                        if (playbackState == Player.STATE_READY) {
                            // make sure videos are muted by default
                            SimpleExoPlayer player = VideoNewsViewHolder.this.player.getPlayer();
                            // The view may have no player attached, in which case nothing is
                            // muted.
                            if (player != null) {
                                player.setVolume(0);
                            }
                        }
                    }

                    @Override
                    public void onRepeatModeChanged(int repeatMode) {

                    }

                    @Override
                    public void onPositionDiscontinuity() {

                    }

                    @Override
                    public void onPlayerError(ExoPlaybackException error) {

                    }

                    @Override
                    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                    }
                });
                playbackHelper.addPlayerEventListener(new ToroPlayer.EventListener() {
                    @Override
                    public void onBuffering() {
                        // Buffering only logs; the preview and icon are left as they are.
                        Logger.d(TAG, "onBuffering: %s", mediaUri);
                    }

                    @Override
                    public void onPlaying() {
                        Logger.d(TAG, "onPlaying: %s", mediaUri);
                        // Fading both overlays out uncovers the video surface while it plays.
                        animateVisibility(preview, false);
                        animateVisibility(playIcon, false);
                    }

                    @Override
                    public void onPaused() {
                        Logger.d(TAG, "onPaused: %s", mediaUri);
                        // On pause the preview and icon fade back in over the stopped video.
                        animateVisibility(preview, true);
                        animateVisibility(playIcon, true);
                    }

                    @Override
                    public void onCompleted(Container container, ToroPlayer playable) {
                        Logger.d(TAG, "onCompleted: %s", mediaUri);
                    }
                });

            }
        }

        // Runs for a new or an existing helper, so the given playback info, which may be null, is
        // applied on every call.
        if (playbackHelper != null) {
            playbackHelper.initialize(playbackInfo);
        }
    }

    /**
     * Showing sets VISIBLE at animation start so the fade-in is seen; hiding sets INVISIBLE at the
     * end and resets alpha to 1, so a later plain setVisibility(VISIBLE) in bind shows the view
     * fully opaque, and INVISIBLE keeps its layout space.
     */
    private void animateVisibility(final View view, final boolean visible) {
        view.animate()
                .alpha(visible ? 1.0f : 0.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (visible) {
                            view.setVisibility(View.VISIBLE);
                        }
                    }


                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!visible) {
                            view.setVisibility(View.INVISIBLE);
                            view.setAlpha(1.0f);
                        }
                    }
                });
    }

    // releases the player helper
    @Override
    public void release() {
        if (playbackHelper != null) {
            playbackHelper.release();
            // Cleared so the next initialize builds a fresh helper from the
            // current mediaUri.
            playbackHelper = null;
        }
    }

    // starts playback
    @Override
    public void play() {
        if (playbackHelper != null) {
            playbackHelper.play();
        }
    }

    // pauses playback
    @Override
    public void pause() {
        if (playbackHelper != null) {
            playbackHelper.pause();
        }
    }

    // whether the video is currently playing
    @Override
    public boolean isPlaying() {
        return playbackHelper != null && playbackHelper.isPlaying();
    }

    // eligible to play once the visibility offset reaches 0.85
    @Override
    public boolean wantsToPlay() {
        // visibleAreaOffset is the visible fraction of the player view within the parent; e.g. 0.9
        // qualifies, 0.8 does not.
        return ToroUtil.visibleAreaOffset(this, itemView.getParent()) >= 0.85;
    }

    // playback order follows the adapter position
    @Override
    public int getPlayerOrder() {
        return getAdapterPosition();
    }

    @Override
    public void onContainerScrollStateChange(Container container, int state) {
    }
}
