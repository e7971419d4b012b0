/*
 * Collects string resource ids from the generated R.string class into public static int fields of
 * the same names, so callers can pass them to resource lookups through StringIds.
 */
package com.JalnoVo.Android.Widget;

/**
 * Holds only constants and is final. A field here is an id, not text, so reading it gives a number
 * that must be resolved against the resources for the current locale.
 */
public final class StringIds {
    public static final int bericht_btn_background = R.string.bericht_btn_background;
    public static final int bericht_btn_cancel = R.string.bericht_btn_cancel;
    public static final int bericht_btn_continue = R.string.bericht_btn_continue;
    public static final int bericht_btn_retry = R.string.bericht_btn_retry;
    public static final int bericht_details_aus = R.string.bericht_details_aus;
    public static final int bericht_details_ein = R.string.bericht_details_ein;
    public static final int bericht_msg_canceling = R.string.bericht_msg_canceling;
    public static final int bericht_msg_died = R.string.bericht_msg_died;
    public static final int bericht_msg_error = R.string.bericht_msg_error;
    public static final int bericht_msg_finished = R.string.bericht_msg_finished;
    public static final int bericht_msg_noBackground = R.string.bericht_msg_noBackground;
    public static final int bericht_msg_starting = R.string.bericht_msg_starting;
    public static final int bericht_title_background = R.string.bericht_title_background;
    public static final int designtime = R.string.designtime;
    public static final int msg_no_activity = R.string.msg_no_activity;

    /**
     * Field names keep the resource names as written, including mixed case such as
     * widget_files_Empty, because an R field is named exactly after its resource.
     */
    public static final int status_bar_notification_info_overflow = R.string.status_bar_notification_info_overflow;
    public static final int ud_info = R.string.ud_info;
    public static final int ud_text = R.string.ud_text;
    public static final int widget_design_lineButtonText = R.string.widget_design_lineButtonText;
    public static final int widget_files_Empty = R.string.widget_files_Empty;
/**
 * Renaming a string resource renames its R field, so the matching field here must change with it
 * or the build fails.
 */
public static final int widget_mnu_Abbruch = R.string.widget_mnu_Abbruch;
public static final int widget_mnu_Browse = R.string.widget_mnu_Browse;

    public static final int widget_mnu_Drives = R.string.widget_mnu_Drives;
    public static final int widget_mnu_EmptyReload = R.string.widget_mnu_EmptyReload;
    public static final int widget_mnu_Ende = R.string.widget_mnu_Ende;
    public static final int widget_mnu_Folders = R.string.widget_mnu_Folders;
    public static final int widget_mnu_Loading = R.string.widget_mnu_Loading;
    public static final int widget_mnu_NamedDrives = R.string.widget_mnu_NamedDrives;
    public static final int widget_mnu_ResolveTemplates = R.string.widget_mnu_ResolveTemplates;
    public static final int widget_mnu_Templates = R.string.widget_mnu_Templates;
    /**
     * zeitFutur, zeitImperfekt and zeitImperfektSeit are separate resources, so each form is
     * looked up by its own id rather than derived from one string.
     */
    public static final int zeitFutur = R.string.zeitFutur;
    public static final int zeitImperfekt = R.string.zeitImperfekt;
    public static final int zeitImperfektSeit = R.string.zeitImperfektSeit;
}
