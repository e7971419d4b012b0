/*
 * Mirrors style resource ids from the generated R.style class as public static int fields, giving
 * themes, text appearances and widget styles one place to be referenced from. Each field is a copy
 * of the R.style field with the identical name. Nothing here is computed, and the class keeps no
 * state beyond these constants.
 */
package com.JalnoVo.Android.Widget;

/**
 * Final and made only of constants. Field names follow R's spelling of style names, where Android
 * replaces each dot with an underscore, so TerraTheme_Light refers to a style declared either as
 * TerraTheme.Light or with that exact underscore name.
 */
public final class StyleIds {
    public static final int FeldHeaderText = R.style.FeldHeaderText;
    /**
     * LevelThemeDark and LevelThemeLight are two distinct ids, and nothing here links one to the
     * other, so code that switches between light and dark must choose between them explicitly.
     */
    public static final int LevelThemeDark = R.style.LevelThemeDark;
    public static final int LevelThemeLight = R.style.LevelThemeLight;
    /**
     * The TerraTheme group has a plain form and a _Light form, each with a _MenuTitle counterpart,
     * which gives four ids for two base themes.
     */
    public static final int TerraTheme = R.style.TerraTheme;
    public static final int TerraTheme_Light = R.style.TerraTheme_Light;
    public static final int TerraTheme_Light_MenuTitle = R.style.TerraTheme_Light_MenuTitle;
    public static final int TerraTheme_MenuTitle = R.style.TerraTheme_MenuTitle;

    /**
     * The TextAppearance_Compat_Notification ids come as plain and _Media pairs for Info, Line2,
     * Time and Title, plus Notification itself and Notification_Media, ten ids in all.
     */
    public static final int TextAppearance_Compat_Notification = R.style.TextAppearance_Compat_Notification;
    public static final int TextAppearance_Compat_Notification_Info = R.style.TextAppearance_Compat_Notification_Info;
    public static final int TextAppearance_Compat_Notification_Info_Media = R.style.TextAppearance_Compat_Notification_Info_Media;

    public static final int TextAppearance_Compat_Notification_Line2 = R.style.TextAppearance_Compat_Notification_Line2;
    public static final int TextAppearance_Compat_Notification_Line2_Media = R.style.TextAppearance_Compat_Notification_Line2_Media;
    public static final int TextAppearance_Compat_Notification_Media = R.style.TextAppearance_Compat_Notification_Media;
    public static final int TextAppearance_Compat_Notification_Time = R.style.TextAppearance_Compat_Notification_Time;
    public static final int TextAppearance_Compat_Notification_Time_Media = R.style.TextAppearance_Compat_Notification_Time_Media;
    public static final int TextAppearance_Compat_Notification_Title = R.style.TextAppearance_Compat_Notification_Title;
    public static final int TextAppearance_Compat_Notification_Title_Media = R.style.TextAppearance_Compat_Notification_Title_Media;
    public static final int TextAppearance_Widget_TextView_AppSpinnerItem = R.style.TextAppearance_Widget_TextView_AppSpinnerItem;
    /**
     * Every field is a plain int, so the compiler cannot tell a style id from a layout or string
     * id. Passing UndoDialog where another resource kind is expected still compiles and fails only
     * at run time.
     */
    public static final int UndoDialog = R.style.UndoDialog;
    /**
     * Widget is the bare name at the head of the Widget_ group. The underscore names below it are
     * separate ids, and reading one of them does not apply this one.
     */
    public static final int Widget = R.style.Widget;
    /**
     * Light counterparts follow two patterns. Widget_Light_AppButton puts Light right after
     * Widget, while Widget_TitleBarDropDownContainer_Light puts it at the end, so search for both
     * patterns when looking for a light form.
     */
    public static final int Widget_AppButton = R.style.Widget_AppButton;
    public static final int Widget_AppSpinner = R.style.Widget_AppSpinner;
    public static final int Widget_AutoFitText = R.style.Widget_AutoFitText;
    public static final int Widget_AutoSizeText = R.style.Widget_AutoSizeText;
    /**
     * Widget_BarButton has eight suffixed variants beside the base. Each is its own id, with
     * nothing shared between them here.
     */
    public static final int Widget_BarButton = R.style.Widget_BarButton;
    public static final int Widget_BarButton_Bottom = R.style.Widget_BarButton_Bottom;
    public static final int Widget_BarButton_Oben = R.style.Widget_BarButton_Oben;
    public static final int Widget_BarButton_ObenDelimiter = R.style.Widget_BarButton_ObenDelimiter;
    public static final int Widget_BarButton_Panorama = R.style.Widget_BarButton_Panorama;
    public static final int Widget_BarButton_Top = R.style.Widget_BarButton_Top;
    public static final int Widget_BarButton_UntenDelimiter = R.style.Widget_BarButton_UntenDelimiter;
    public static final int Widget_BarButton_Voll = R.style.Widget_BarButton_Voll;
    public static final int Widget_BarButton_Zentriert = R.style.Widget_BarButton_Zentriert;
    public static final int Widget_CheckButton = R.style.Widget_CheckButton;
    public static final int Widget_CheckButton_Top = R.style.Widget_CheckButton_Top;
    public static final int Widget_Compat_NotificationActionContainer = R.style.Widget_Compat_NotificationActionContainer;
    public static final int Widget_Compat_NotificationActionText = R.style.Widget_Compat_NotificationActionText;
    public static final int Widget_CropPanel = R.style.Widget_CropPanel;
    public static final int Widget_DropDownItem_AppSpinner = R.style.Widget_DropDownItem_AppSpinner;
    public static final int Widget_EbeneIndikator = R.style.Widget_EbeneIndikator;
    public static final int Widget_EditTextBase = R.style.Widget_EditTextBase;
    public static final int Widget_EditTextSIP = R.style.Widget_EditTextSIP;
    public static final int Widget_FadingEdge = R.style.Widget_FadingEdge;
    public static final int Widget_FitText = R.style.Widget_FitText;
    public static final int Widget_FitTextPanel = R.style.Widget_FitTextPanel;
    public static final int Widget_FlowGridPanel = R.style.Widget_FlowGridPanel;
    public static final int Widget_GeheimEingabe = R.style.Widget_GeheimEingabe;
    public static final int Widget_GridPanel = R.style.Widget_GridPanel;
    public static final int Widget_ImageCheck = R.style.Widget_ImageCheck;
    public static final int Widget_ImageFitView = R.style.Widget_ImageFitView;
    public static final int Widget_ImageZoomView = R.style.Widget_ImageZoomView;
    public static final int Widget_LazyItemsView = R.style.Widget_LazyItemsView;
    public static final int Widget_LazyListView = R.style.Widget_LazyListView;
    public static final int Widget_Light_AppButton = R.style.Widget_Light_AppButton;
    public static final int Widget_Light_AppSpinner = R.style.Widget_Light_AppSpinner;
    public static final int Widget_Light_DropDownItem_AppSpinner = R.style.Widget_Light_DropDownItem_AppSpinner;
    public static final int Widget_LineButton = R.style.Widget_LineButton;
    public static final int Widget_MarketLink = R.style.Widget_MarketLink;
    public static final int Widget_MaxSizePanel = R.style.Widget_MaxSizePanel;
    public static final int Widget_NavigatePanel = R.style.Widget_NavigatePanel;
    public static final int Widget_PanoramaSlider = R.style.Widget_PanoramaSlider;
    public static final int Widget_ScrollBars = R.style.Widget_ScrollBars;
    public static final int Widget_ScrollEdge = R.style.Widget_ScrollEdge;
    public static final int Widget_SelfScrollableContainer = R.style.Widget_SelfScrollableContainer;
    public static final int Widget_ShrinkPanel = R.style.Widget_ShrinkPanel;
    public static final int Widget_Support_CoordinatorLayout = R.style.Widget_Support_CoordinatorLayout;
    public static final int Widget_TeilSelector = R.style.Widget_TeilSelector;
    public static final int Widget_TextViewLinks = R.style.Widget_TextViewLinks;
    public static final int Widget_TextView_AppSpinnerItem = R.style.Widget_TextView_AppSpinnerItem;
    public static final int Widget_TitleBarDropDownContainer = R.style.Widget_TitleBarDropDownContainer;
    public static final int Widget_TitleBarDropDownContainer_Light = R.style.Widget_TitleBarDropDownContainer_Light;
    public static final int Widget_TitleMenuBar = R.style.Widget_TitleMenuBar;
    public static final int Widget_ValuePreference = R.style.Widget_ValuePreference;
    public static final int Widget_ValueSelector = R.style.Widget_ValueSelector;
    public static final int Widget_WrapPanel = R.style.Widget_WrapPanel;

    /**
     * The two window title background ids form a dark and light pair kept apart from the Widget_
     * group.
     */
    public static final int WindowTitleBackgroundDark = R.style.WindowTitleBackgroundDark;
    public static final int WindowTitleBackgroundLight = R.style.WindowTitleBackgroundLight;
}
