// Stand-in for toro's obfuscated player interface `e` (im.ene.toro, list video library), not served by any registry.
package im.ene.toro;

import android.view.View;

import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.widget.Container;

/** A list row that plays media inside a Container. */
public interface e {
    /** The view the media is rendered into. */
    View a();

    /** The current playback info. */
    PlaybackInfo b();

    /** Sets the player up, resuming from the given info. */
    void a(Container container, PlaybackInfo playbackInfo);

    /** Releases the player. */
    void c();

    /** Starts playback. */
    void d();

    /** Pauses playback. */
    void e();

    /** Whether it is playing. */
    boolean f();

    /** Whether it wants to play now. */
    boolean g();

    /** Its order among the container's players. */
    int h();

    /** The container's scroll state changed. */
    void a(Container container, int scrollState);

    /** Playback event listener. */
    interface a_2 {
        /** Buffering. */
        void a();

        /** Playing. */
        void b();

        /** Paused. */
        void c();

        /** Completed. */
        void a(Container container, e player);
    }
}
