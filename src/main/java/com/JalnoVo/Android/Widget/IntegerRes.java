/*
 * Keeps integer resource ids as static ints. The two tbn_duration fields copy R.integer entries,
 * while the other two are literals.
 */
package com.JalnoVo.Android.Widget;

/**
 * Integer-Ressourcen-IDs dieses Moduls.
 */
final public class IntegerRes {

    public static final int cancel_button_image_alpha = 2131427336;
    public static final int status_bar_notification_info_maxnum = 2131427344;
    public static final int tbn_duration_in = R.integer.tbn_duration_in;
    public static final int tbn_duration_out = R.integer.tbn_duration_out;
}
