package com.JalnoVo.Android.Widget;

/**
 * Animation resource identifiers. The values must match the application's generated resource
 * table, so change them only together with the resources.
 */
public final class AnimationResIds {
    public static final int cycle_interpolator=0x7f01000c;
    public static final int decelerate_interpolator=0x7f01000d;
    public static final int fragment_close_enter=0x7f01000e;
    public static final int fragment_close_exit=0x7f01000f;
    public static final int fragment_fade_enter=0x7f010010;
    public static final int fragment_fade_exit=0x7f010011;
    public static final int fragment_fast_out_extra_slow_in=0x7f010012;
    public static final int fragment_open_enter=0x7f010013;
    public static final int fragment_open_exit=0x7f010014;
    public static final int infoblock_aus=0x7f010017;
    public static final int infoblock_ein=0x7f010018;
    public static final int infoblock_ein_init=0x7f010019;
    public static final int shrinkist=0x7f010022;
    public static final int titlebar_navi_background_in=0x7f010023;
    public static final int titlebar_navi_background_init=0x7f010024;
    public static final int titlebar_navi_background_out=0x7f010025;
    public static final int titlebar_navi_dialog_in=0x7f010026;
    public static final int titlebar_navi_dialog_in_0=0x7f010027;
    public static final int titlebar_navi_dialog_init=0x7f010028;
    public static final int titlebar_navi_dialog_out=0x7f010029;
    public static final int titlebar_navi_marker_in=0x7f01002a;
    public static final int titlebar_navi_marker_out=0x7f01002b;
    public static final int titlebardrop=0x7f01002c;
}
