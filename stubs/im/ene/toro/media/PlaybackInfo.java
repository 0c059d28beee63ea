// Stand-in for toro's im.ene.toro.media.PlaybackInfo, not served by any registry: the stand-in player keeps no position.
package im.ene.toro.media;

public class PlaybackInfo {
}
