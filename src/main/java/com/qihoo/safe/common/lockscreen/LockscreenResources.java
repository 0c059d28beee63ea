/*
 * Copies the generated R resource ids into static constants, grouped in nested holders by resource
 * type. The lowercase string subclass and the ResourceIds subclass expose the same values under
 * other names. The lock screen code refers to these holders rather than to R directly.
 */
package com.qihoo.safe.common.lockscreen;

/**
 * The lock screen's resource ids, grouped by type; the values come from the R that aapt
 * generates for this package.
 */
public class LockscreenResources {

    public static class LayoutRes {
        public static final int lockscreen_view = R.layout.lockscreen_view;
        public static final int lockscreen_activity_enabling = R.layout.lockscreen_activity_enabling;
    }

    public static class IdRes {
        public static final int wallpaper = R.id.wallpaper;
        public static final int lockscreen_view = R.id.lockscreen_view;
        public static final int lockscreen_unlock = R.id.lockscreen_unlock;
        public static final int lockscreen_shortcut = R.id.lockscreen_shortcut;
        public static final int lockscreen_ripple = R.id.lockscreen_ripple;
        public static final int lockscreen_ad = R.id.lockscreen_ad;
        public static final int lockscreen_dialog_button_ok = R.id.lockscreen_dialog_button_ok;
        public static final int lockscreen_dialog_button_close = R.id.lockscreen_dialog_button_close;
    }

    public static class StringRes {
        public static final int lockscreen_label_shortcut_camera = R.string.lockscreen_label_shortcut_camera;
        public static final int lockscreen_label_battery_charging = R.string.lockscreen_label_battery_charging;
        public static final int lockscreen_label_battery_uncharging = R.string.lockscreen_label_battery_uncharging;
    }

    /**
     * Inherits every StringRes constant, so string.lockscreen_label_shortcut_camera resolves to
     * the same id in the R.string style.
     */
    public static class string extends StringRes {
    }

    public static class DrawableRes {
        public static final int lockscreen_ic_camera = R.drawable.lockscreen_ic_camera;
    }

    public static class AnimRes {
        public static final int no_anim = R.anim.no_anim;
    }

    /** Fractions, read with getFraction. */
    public static class DimenRes {
        /**
         * These are fraction ids despite the holder's name, so getDimension does not apply to
         * them.
         */
        public static final int lockscreen_shortcut_scale_rest = R.fraction.lockscreen_shortcut_scale_rest;
        public static final int lockscreen_shortcut_scale_active = R.fraction.lockscreen_shortcut_scale_active;
    }

    public static class ColorRes {
        public static final int lockscreen_shortcut_tint_color_rest = R.color.lockscreen_shortcut_tint_color_rest;
        public static final int lockscreen_shortcut_tint_color_active = R.color.lockscreen_shortcut_tint_color_active;
    }

    public static class ArrayRes {
        public static final int lockscreen_wallpapers = R.array.lockscreen_wallpapers;
    }

    /**
     * TextCalendar is the attribute array to pass to obtainStyledAttributes. TextCalendar_timeZone
     * is the index to read from the returned TypedArray, e.g. getString(TextCalendar_timeZone).
     */
    public static class styleable {
        public static final int[] TextCalendar = R.styleable.TextCalendar;
        public static final int TextCalendar_timeZone = R.styleable.TextCalendar_timeZone;
    }
}
