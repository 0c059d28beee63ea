/*
 * Holds three constant boolean switches, each parsed from a fixed string, so only adsEnabled
 * evaluates to true.
 */
package com.qihoo.safe.clonemaster;

/** Build-time boolean switches. **/
public final class BuildFlags {

    public static final boolean hostPluginEnabled = Boolean.parseBoolean("false");

    public static final boolean otherDisabledFlag = Boolean.parseBoolean("false");

    public static final boolean adsEnabled = Boolean.parseBoolean("true");
}
