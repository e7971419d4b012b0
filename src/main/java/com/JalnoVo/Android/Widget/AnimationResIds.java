/*
 * Republishes the animation resource identifiers of the generated R.anim class as public static
 * final int fields under identical names, so other code can reach them through this one class.
 * Each field takes its value from the R.anim entry of the same name, so the numbers follow
 * whatever the resource build assigns and nothing here chooses them.
 */
package com.JalnoVo.Android.Widget;

/**
 * Holds only static constants and no state; adding an animation resource means adding a matching
 * field here for it to be reachable through this class.
 */
public final class AnimationResIds {
    public static final int cycle_interpolator = R.anim.cycle_interpolator;
    public static final int decelerate_interpolator = R.anim.decelerate_interpolator;
    public static final int fragment_close_enter = R.anim.fragment_close_enter;
    public static final int fragment_close_exit = R.anim.fragment_close_exit;
    public static final int fragment_fade_enter = R.anim.fragment_fade_enter;
    public static final int fragment_fade_exit = R.anim.fragment_fade_exit;
    public static final int fragment_fast_out_extra_slow_in = R.anim.fragment_fast_out_extra_slow_in;
    public static final int fragment_open_enter = R.anim.fragment_open_enter;
    public static final int fragment_open_exit = R.anim.fragment_open_exit;
    public static final int infoblock_aus = R.anim.infoblock_aus;
    public static final int infoblock_ein = R.anim.infoblock_ein;
    public static final int infoblock_ein_init = R.anim.infoblock_ein_init;
    public static final int shrinkist = R.anim.shrinkist;
    public static final int titlebar_navi_background_in = R.anim.titlebar_navi_background_in;
    public static final int titlebar_navi_background_init = R.anim.titlebar_navi_background_init;
    public static final int titlebar_navi_background_out = R.anim.titlebar_navi_background_out;
    public static final int titlebar_navi_dialog_in = R.anim.titlebar_navi_dialog_in;
    public static final int titlebar_navi_dialog_in_0 = R.anim.titlebar_navi_dialog_in_0;
    public static final int titlebar_navi_dialog_init = R.anim.titlebar_navi_dialog_init;
    public static final int titlebar_navi_dialog_out = R.anim.titlebar_navi_dialog_out;
    public static final int titlebar_navi_marker_in = R.anim.titlebar_navi_marker_in;
    public static final int titlebar_navi_marker_out = R.anim.titlebar_navi_marker_out;
    public static final int titlebardrop = R.anim.titlebardrop;
}
