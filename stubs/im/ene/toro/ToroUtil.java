// Stand-in for toro's utility class im.ene.toro.ToroUtil, not served by any registry.
package im.ene.toro;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;

public class ToroUtil {
    /** The visible share (0..1) of the player's view; 0 when it is detached or not laid out. */
    public static float visibleAreaOffset(ToroPlayer player, ViewParent parent) {
        View view = player.getPlayerView();
        int area = view.getWidth() * view.getHeight();
        Rect visible = new Rect();
        if (parent == null || area <= 0 || !view.getLocalVisibleRect(visible)) {
            return 0f;
        }
        return visible.width() * visible.height() / (float) area;
    }
}
