/*
 * Holds fixed int identifiers for resources, used as compile-time constants. The code shown reads
 * only ps_capability_store, passing it to Context.getString in the CapabilityWatcher constructor
 * to get the default capability name. Because the values are plain literals, a lookup resolves
 * only when they agree with the resource table packaged with the app.
 */
package com.JalnoVo.Parole.wear.helper;

public final class WearResources {
    public static final int common_google_play_services_enable_button = 2131886844;
    public static final int common_google_play_services_enable_text = 2131886845;
    public static final int common_google_play_services_enable_title = 2131886846;
    public static final int common_google_play_services_install_button = 2131886847;
    public static final int common_google_play_services_install_text = 2131886848;
    public static final int common_google_play_services_install_title = 2131886849;
    public static final int common_google_play_services_notification_channel_name = 2131886850;
    public static final int common_google_play_services_notification_ticker = 2131886851;
    public static final int common_google_play_services_unknown_issue = 2131886852;
    public static final int common_google_play_services_unsupported_text = 2131886853;
    public static final int common_google_play_services_update_button = 2131886854;
    public static final int common_google_play_services_update_text = 2131886855;
    public static final int common_google_play_services_update_title = 2131886856;
    public static final int common_google_play_services_updating_text = 2131886857;
    public static final int common_google_play_services_wear_update_text = 2131886858;
    public static final int common_open_on_phone = 2131886859;
    public static final int common_signin_button_text = 2131886860;
    public static final int common_signin_button_text_long = 2131886861;
    /**
     * Read only when a CapabilityWatcher is built without a capability name and with a non-null
     * view.
     */
    public static final int ps_capability_store = 2131887653;
    public static final int status_bar_notification_info_overflow = 2131887726;
}
