/*
 * Gathers view-related id constants as static ints in one final class with no methods or other
 * state. Fields with a written number are compile-time constants copied into the classes that read
 * them, so a changed number reaches those classes only after recompiling. Many fields, including
 * most of the prefixed groups such as izc_, mzc_, pe_, tb_, tbn_ and wbd_, instead copy an entry
 * from R.id and follow it. Within one prefix the two kinds are often mixed, so a group cannot be
 * assumed to share one source.
 */
package com.JalnoVo.Android.Widget;

/**
 * View-IDs dieses Moduls.
 */
final public class IdRes {

    public static final int accessibility_action_clickable_span = 2131361874;
    /**
     * The accessibility_custom_action fields are declared in string order of their suffix (0, 1,
     * 10 through 19, 2, 20 …), and their numbers follow that order. The suffix is therefore not an
     * offset from _0: _2 is 2131361887, twelve above _0 at 2131361875.
     */
    public static final int accessibility_custom_action_0 = 2131361875;
    public static final int accessibility_custom_action_1 = 2131361876;
    public static final int accessibility_custom_action_10 = 2131361877;
    public static final int accessibility_custom_action_11 = 2131361878;
    public static final int accessibility_custom_action_12 = 2131361879;
    public static final int accessibility_custom_action_13 = 2131361880;
    public static final int accessibility_custom_action_14 = 2131361881;
    public static final int accessibility_custom_action_15 = 2131361882;
    public static final int accessibility_custom_action_16 = 2131361883;
    public static final int accessibility_custom_action_17 = 2131361884;
    public static final int accessibility_custom_action_18 = 2131361885;
    public static final int accessibility_custom_action_19 = 2131361886;
    public static final int accessibility_custom_action_2 = 2131361887;
    public static final int accessibility_custom_action_20 = 2131361888;
    public static final int accessibility_custom_action_21 = 2131361889;
    public static final int accessibility_custom_action_22 = 2131361890;
    public static final int accessibility_custom_action_23 = 2131361891;
    public static final int accessibility_custom_action_24 = 2131361892;
    public static final int accessibility_custom_action_25 = 2131361893;
    public static final int accessibility_custom_action_26 = 2131361894;
    public static final int accessibility_custom_action_27 = 2131361895;
    public static final int accessibility_custom_action_28 = 2131361896;
    public static final int accessibility_custom_action_29 = 2131361897;
    public static final int accessibility_custom_action_3 = 2131361898;
    public static final int accessibility_custom_action_30 = 2131361899;
    public static final int accessibility_custom_action_31 = 2131361900;
    public static final int accessibility_custom_action_4 = 2131361901;
    public static final int accessibility_custom_action_5 = 2131361902;
    public static final int accessibility_custom_action_6 = 2131361903;
    public static final int accessibility_custom_action_7 = 2131361904;
    public static final int accessibility_custom_action_8 = 2131361905;
    public static final int accessibility_custom_action_9 = 2131361906;
    public static final int action0 = 2131361958;
    public static final int action_container = 2131361966;
    public static final int action_divider = 2131361968;
    public static final int action_image = 2131361969;
    public static final int action_text = 2131361975;
    public static final int actions = 2131361976;
    public static final int after = 2131362138;
    public static final int async = 2131362455;
    public static final int before = 2131362543;
    public static final int blocking = 2131362545;
    public static final int both = 2131362546;
    public static final int bottom = 2131362547;
    /**
     * The field name differs from its source. btnMinus reads R.id.btnMinus_preview, so a lookup by
     * IdRes.btnMinus matches the id named btnMinus_preview. btnPlus on the next line does the same
     * with R.id.btnPlus_preview.
     */
    public static final int btnMinus = R.id.btnMinus_preview;
    public static final int btnPlus = R.id.btnPlus_preview;
    public static final int cancel_action = 2131362570;
    public static final int chronometer = 2131362584;
    public static final int dialog_button = 2131362657;
    public static final int end = 2131362735;
    public static final int end_padder = 2131362736;
    public static final int extraMarker = 2131362739;
    public static final int extraValue = 2131362740;
    public static final int fill_parent = 2131362759;
    public static final int forever = 2131362777;
    public static final int fragment_container_view_tag = 2131362789;
    public static final int horizontal = 2131362866;
    /**
     * Every hs_ field is a literal. The twelve run from 2131362867 to 2131362878 without a gap,
     * unlike the mixed groups further down.
     */
    public static final int hs_addInfo = 2131362867;
    public static final int hs_all = 2131362868;
    public static final int hs_berichte = 2131362869;
    public static final int hs_buttons = 2131362870;
    public static final int hs_cancel = 2131362871;
    public static final int hs_container = 2131362872;
    public static final int hs_continue = 2131362873;
    public static final int hs_error = 2131362874;
    public static final int hs_main = 2131362875;
    public static final int hs_none = 2131362876;
    public static final int hs_status = 2131362877;
    public static final int hs_title = 2131362878;
    public static final int icon = 2131362885;
    public static final int icon_group = 2131362886;
    public static final int info = 2131362890;
    public static final int italic = 2131362896;
    /**
     * izc_buttons is the only izc_ field with a written number. The other five read R.id, so only
     * those five follow a regenerated R.
     */
    public static final int izc_buttons = 2131362901;
    public static final int izc_fit = R.id.izc_fit;
    public static final int izc_menu = R.id.izc_menu;
    public static final int izc_next = R.id.izc_next;
    public static final int izc_prev = R.id.izc_prev;
    public static final int izc_rotate = R.id.izc_rotate;
    /**
     * The lb_ group is mixed. lb_Header, lb_icon and lb_subText come from R.id, while lb_content
     * and lb_endstrich are literals.
     */
    public static final int lb_Header = R.id.lb_Header;
    public static final int lb_content = 2131363070;
    public static final int lb_endstrich = 2131363071;
    public static final int lb_icon = R.id.lb_icon;
    public static final int lb_subText = R.id.lb_subText;
    public static final int leer = 2131363076;
    public static final int left = 2131363077;
    public static final int line1 = 2131363080;
    public static final int line3 = 2131363081;
    public static final int match_parent = 2131363121;
    public static final int media_actions = 2131363133;
    /**
     * All mzc_ fields except mzc_end read R.id. mzc_end alone is a literal.
     */
    public static final int mzc_buttons = R.id.mzc_buttons;
    public static final int mzc_end = 2131363466;
    public static final int mzc_ff = R.id.mzc_ff;
    public static final int mzc_fit = R.id.mzc_fit;
    public static final int mzc_length = R.id.mzc_length;
    public static final int mzc_play = R.id.mzc_play;
    public static final int mzc_position = R.id.mzc_position;
    public static final int mzc_rew = R.id.mzc_rew;
    public static final int mzc_seek = R.id.mzc_seek;
    public static final int none = 2131363490;
    public static final int normal = 2131363491;
    public static final int notification_background = 2131363492;
    public static final int notification_main_column = 2131363493;
    public static final int notification_main_column_container = 2131363494;
    /**
     * Six of the seven pe_ fields read R.id. pe_paroleWrapper alone has a written number.
     */
    public static final int pe_klartext = R.id.pe_klartext;
    public static final int pe_lockedBackground = R.id.pe_lockedBackground;
    public static final int pe_lockedCountDown = R.id.pe_lockedCountDown;
    public static final int pe_lockedIndicator = R.id.pe_lockedIndicator;
    public static final int pe_parole = R.id.pe_parole;
    public static final int pe_paroleConfirm = R.id.pe_paroleConfirm;
    public static final int pe_paroleWrapper = 2131363530;
    public static final int preview = 2131363551;
    public static final int right = 2131363590;
    public static final int right_icon = 2131363591;
    public static final int right_side = 2131363593;
    public static final int selector = 2131363642;
    public static final int slider = 2131363648;
    public static final int start = 2131363668;
    public static final int status_bar_latest_event_content = 2131363669;
    public static final int stick = 2131363670;
    public static final int tag_accessibility_actions = 2131363678;
    public static final int tag_accessibility_clickable_spans = 2131363679;
    public static final int tag_accessibility_heading = 2131363680;
    public static final int tag_accessibility_pane_title = 2131363681;
    public static final int tag_screen_reader_focusable = 2131363682;
    public static final int tag_transition_group = 2131363683;
    public static final int tag_unhandled_key_event_manager = 2131363684;
    public static final int tag_unhandled_key_listeners = 2131363685;
    /**
     * Of the ten tb_ fields, tb_menu alone is a literal. The tbd_ and tbl_ fields below all read
     * R.id.
     */
    public static final int tb_actionPanel = R.id.tb_actionPanel;
    public static final int tb_container = R.id.tb_container;
    public static final int tb_extra = R.id.tb_extra;
    public static final int tb_icon = R.id.tb_icon;
    public static final int tb_input = R.id.tb_input;
    public static final int tb_menu = 2131363691;
    public static final int tb_naviMarker = R.id.tb_naviMarker;
    public static final int tb_nonAction = R.id.tb_nonAction;
    public static final int tb_progress = R.id.tb_progress;
    public static final int tb_title = R.id.tb_title;
    public static final int tbd_main = R.id.tbd_main;
    public static final int tbl_icon = R.id.tbl_icon;
    public static final int tbl_label = R.id.tbl_label;
    public static final int tbl_short = R.id.tbl_short;
    public static final int tbl_sub = R.id.tbl_sub;
    /**
     * Among the tbn_ fields only tbn_frame has a written number. The rest copy R.id.
     */
    public static final int tbn_background = R.id.tbn_background;
    public static final int tbn_content = R.id.tbn_content;
    public static final int tbn_frame = 2131363703;
    public static final int tbn_main = R.id.tbn_main;
    public static final int tbn_translate = R.id.tbn_translate;
    public static final int teil = 2131363727;
    public static final int text = 2131363728;
    public static final int text2 = 2131363729;
    public static final int time = 2131363739;
    public static final int title = 2131363740;
    public static final int top = 2131363743;
    /**
     * ud_btnUndo and ud_text read R.id, while ud_strich is a literal.
     */
    public static final int ud_btnUndo = R.id.ud_btnUndo;
    public static final int ud_strich = 2131363774;
    public static final int ud_text = R.id.ud_text;
    public static final int vertical = 2131363822;
    /**
     * Nine of the ten wbd_ fields copy R.id, and wbd_buttons alone is a literal. All three wbf_
     * fields copy R.id.
     */
    public static final int wbd_addOns = R.id.wbd_addOns;
    public static final int wbd_background = R.id.wbd_background;
    public static final int wbd_berichte = R.id.wbd_berichte;
    public static final int wbd_buttons = 2131363840;
    public static final int wbd_cancel = R.id.wbd_cancel;
    public static final int wbd_details = R.id.wbd_details;
    public static final int wbd_err = R.id.wbd_err;
    public static final int wbd_name = R.id.wbd_name;
    public static final int wbd_progress1 = R.id.wbd_progress1;
    public static final int wbd_retry = R.id.wbd_retry;
    public static final int wbf_msg = R.id.wbf_msg;
    public static final int wbf_progress = R.id.wbf_progress;
    public static final int wbf_progressText = R.id.wbf_progressText;
    public static final int wrap_content = 2131363883;
}
