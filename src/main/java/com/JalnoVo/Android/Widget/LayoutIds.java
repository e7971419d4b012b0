/*
 * Exposes the layout resource ids of this widget package as public static int fields, each copied
 * from the same-named field of the generated R.layout class, so other code can name a layout
 * through LayoutIds instead of reaching into R directly.
 */
package com.JalnoVo.Android.Widget;

/**
 * Holds only constants and is final, so it cannot be subclassed; each field name matches its
 * layout file name one to one, so a plain text search finds the layout behind an id.
 */
public final class LayoutIds {
    /**
     * An id here is only valid with the resources it was built with, so storing one across builds
     * can point at a different layout.
     */
    public static final int bericht_dialog = R.layout.bericht_dialog;
    public static final int bericht_view = R.layout.bericht_view;

    public static final int custom_dialog = R.layout.custom_dialog;
    public static final int feldtext_multi_edit = R.layout.feldtext_multi_edit;

    public static final int feldtext_multi_read = R.layout.feldtext_multi_read;

    public static final int feldtext_single_edit = R.layout.feldtext_single_edit;

    public static final int feldtext_single_edit_wrap = R.layout.feldtext_single_edit_wrap;

    public static final int feldtext_single_read = R.layout.feldtext_single_read;

    /**
     * The two geheimeingabe ids name separate layout files, so picking the _klein form means
     * inflating a different resource, not passing a size setting.
     */
    public static final int geheimeingabe = R.layout.geheimeingabe;
    public static final int geheimeingabe_klein = R.layout.geheimeingabe_klein;

    public static final int hintergrund_sink = R.layout.hintergrund_sink;
    public static final int hintergrund_sinks = R.layout.hintergrund_sinks;

    public static final int image_zoom_controller = R.layout.image_zoom_controller;

    /**
     * Each of the four linebutton variants maps to its own layout file, and code picks a variant
     * only by picking its id; no shared parameter switches between them.
     */
    public static final int linebutton = R.layout.linebutton;
    public static final int linebutton_icon_right = R.layout.linebutton_icon_right;
    public static final int linebutton_small = R.layout.linebutton_small;
    public static final int linebutton_smallfit = R.layout.linebutton_smallfit;

    public static final int media_zoom_controller = R.layout.media_zoom_controller;
    public static final int menutitlebar = R.layout.menutitlebar;

    /**
     * These notification layout ids are copied like every other entry, and this class gives them
     * no special handling.
     */
    public static final int notification_action = R.layout.notification_action;
    public static final int notification_action_tombstone = R.layout.notification_action_tombstone;
    public static final int notification_media_action = R.layout.notification_media_action;
    public static final int notification_media_cancel_action = R.layout.notification_media_cancel_action;
    public static final int notification_template_big_media = R.layout.notification_template_big_media;
    public static final int notification_template_big_media_custom = R.layout.notification_template_big_media_custom;
    public static final int notification_template_big_media_narrow = R.layout.notification_template_big_media_narrow;
    public static final int notification_template_big_media_narrow_custom = R.layout.notification_template_big_media_narrow_custom;
    public static final int notification_template_custom_big = R.layout.notification_template_custom_big;
    public static final int notification_template_icon_group = R.layout.notification_template_icon_group;
    public static final int notification_template_lines_media = R.layout.notification_template_lines_media;
    public static final int notification_template_media = R.layout.notification_template_media;
    public static final int notification_template_media_custom = R.layout.notification_template_media_custom;
    public static final int notification_template_part_chronometer = R.layout.notification_template_part_chronometer;
    public static final int notification_template_part_time = R.layout.notification_template_part_time;

    public static final int scrollbars = R.layout.scrollbars;

    /**
     * titlebardropline, titlebardropline0 and titlebardropline_endstrich are three distinct layout
     * resources despite their close names, so swapping one for another inflates a different view
     * tree.
     */
    public static final int titlebar_navi = R.layout.titlebar_navi;
    public static final int titlebardropdown = R.layout.titlebardropdown;
    public static final int titlebardropline = R.layout.titlebardropline;

    public static final int titlebardropline0 = R.layout.titlebardropline0;
    public static final int titlebardropline_endstrich = R.layout.titlebardropline_endstrich;
    public static final int undo_dialog = R.layout.undo_dialog;
    public static final int value_preference_widget = R.layout.value_preference_widget;
}
