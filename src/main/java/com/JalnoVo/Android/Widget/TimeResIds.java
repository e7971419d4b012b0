/*
 * Two fixed integer constants, public for use by other classes.
 */
package com.JalnoVo.Android.Widget;

public final class TimeResIds {
    public static final int zeitPlural=0x7f030020;
    public static final int zeitSingular=0x7f030021;
}
