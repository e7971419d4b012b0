/*
 * Maps attribute ids to positions for custom and framework views. Each int[] lists attribute ids,
 * with bare numeric ids first and then R.attr references, and each int constant named
 * ArrayName_attribute is a position in the array of that prefix. When one of these arrays is
 * passed to obtainStyledAttributes, the returned TypedArray holds each value at the position of
 * its id, so the matching constant reads it back. Many ids recur across arrays at different
 * positions, so a constant is only valid with the array it is named after.
 */
package com.JalnoVo.Android.Widget;

public final class StyleableAttributes {

  /**
   * The ids in each array are listed in ascending order. Adding an id means inserting it at its
   * sorted place and renumbering every constant at or after that place. The constants below index
   * this array. For example, AutoFitText_maxTextSize is 6 because R.attr.maxTextSize is the seventh
   * element.
   */
  public static final int[] AutoFitText = { 16842903, 16842904, 16842905, 16842927, 16843087, R.attr.group, R.attr.maxTextSize, R.attr.minTextSize };
  /**
   * The five numeric ids take positions 0 to 4 and the R.attr entries follow from 5. For example,
   * AutoFitText_android_text is 4, the last numeric entry, and AutoFitText_group is 5, the first
   * R.attr entry.
   */
  public static final int AutoFitText_android_textStyle = 0;
  public static final int AutoFitText_android_textColor = 1;
  public static final int AutoFitText_android_textColorHighlight = 2;
  public static final int AutoFitText_android_gravity = 3;
  public static final int AutoFitText_android_text = 4;
  /**
   * FitText holds group, maxTextSize and minTextSize at 0 to 2, so each FitText constant is the
   * AutoFitText one minus 5, for example maxTextSize 6 here and 1 there. Using one array's
   * constant with the other array reads the wrong slot.
   */
  public static final int AutoFitText_group = 5;
  public static final int AutoFitText_maxTextSize = 6;
  public static final int AutoFitText_minTextSize = 7;
  /**
   * FitTextPanel holds the same two ids in the same order, so its constants have the same values,
   * 0 and 1. In AutoFitText the same maxTextSize id sits at 6.
   */
  public static final int[] AutoFitTextGroup = { R.attr.maxTextSize, R.attr.minTextSize };
  public static final int AutoFitTextGroup_maxTextSize = 0;
  public static final int AutoFitTextGroup_minTextSize = 1;
  /**
   * AutoSizeText and AutoSizeText_2 are separate arrays whose positions each start at 0.
   * textFactor and textPadding are 0 and 1 in this array only.
   */
  public static final int[] AutoSizeText = { R.attr.textFactor, R.attr.textPadding };
  public static final int AutoSizeText_textFactor = 0;
  public static final int AutoSizeText_textPadding = 1;
  /**
   * Holds the same five numeric ids as the start of AutoFitText, in the same order, so the
   * constants match. For example, AutoSizeText_2_android_gravity and AutoFitText_android_gravity
   * are both 3.
   */
  public static final int[] AutoSizeText_2 = { 16842903, 16842904, 16842905, 16842927, 16843087 };
  public static final int AutoSizeText_2_android_textStyle = 0;
  public static final int AutoSizeText_2_android_textColor = 1;
  public static final int AutoSizeText_2_android_textColorHighlight = 2;
  public static final int AutoSizeText_2_android_gravity = 3;
  public static final int AutoSizeText_2_android_text = 4;
  /**
   * ImageCheck holds the same two ids in the same order, so its constants match. autoCheck is 1
   * here and in ImageCheck and ImageFitView, but 2 in CheckButton, where a second numeric id comes
   * before it.
   */
  public static final int[] BarButton = { 16843014, R.attr.autoCheck };
  public static final int BarButton_android_checked = 0;
  public static final int BarButton_autoCheck = 1;
  /**
   * The two numeric ids fill 0 and 1, so the seven R.attr entries run from 2 to 8. The text
   * paddings sit in Bottom, Left, Right, Top order at 5 to 8, so top padding is read at 8, not 5.
   */
  public static final int[] CheckButton = { 16843014, 16843015, R.attr.autoCheck, R.attr.buttonPosition, R.attr.radio, R.attr.textPaddingBottom, R.attr.textPaddingLeft, R.attr.textPaddingRight, R.attr.textPaddingTop };
  public static final int CheckButton_android_checked = 0;
  public static final int CheckButton_android_button = 1;
  public static final int CheckButton_autoCheck = 2;
  public static final int CheckButton_buttonPosition = 3;
  public static final int CheckButton_radio = 4;
  public static final int CheckButton_textPaddingBottom = 5;
  public static final int CheckButton_textPaddingLeft = 6;
  public static final int CheckButton_textPaddingRight = 7;
  public static final int CheckButton_textPaddingTop = 8;
  public static final int[] ColorStateListItem = { 16843173, 16843551, R.attr.alpha };
  /**
   * The constants are declared in reverse array order, but each value still matches its position:
   * the 16843173 entry at 0, the 16843551 entry at 1 and R.attr.alpha at 2. android_alpha and
   * alpha point at different ids, so each reads its own value.
   */
  public static final int ColorStateListItem_alpha = 2;
  public static final int ColorStateListItem_android_alpha = 1;
  public static final int ColorStateListItem_android_color = 0;
  /**
   * keylines is 0 and statusBarBackground is 1. Child layout attributes live in the separate
   * CoordinatorLayout_Layout array below.
   */
  public static final int[] CoordinatorLayout = { R.attr.keylines, R.attr.statusBarBackground };
  public static final int CoordinatorLayout_keylines = 0;
  public static final int CoordinatorLayout_statusBarBackground = 1;
  public static final int[] CoordinatorLayout_Layout = { 16842931, R.attr.layout_anchor, R.attr.layout_anchorGravity, R.attr.layout_behavior, R.attr.layout_dodgeInsetEdges, R.attr.layout_insetEdge, R.attr.layout_keyline };
  /**
   * 16842931 at 0 carries the android_layout_gravity name here, in DockPanel_Layout and in
   * WrapPanel_Layout, so those three constants are all 0. The six R.attr entries here follow at 1
   * to 6.
   */
  public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
  public static final int CoordinatorLayout_Layout_layout_anchor = 1;
  public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
  public static final int CoordinatorLayout_Layout_layout_behavior = 3;
  public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
  public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
  public static final int CoordinatorLayout_Layout_layout_keyline = 6;
  /**
   * The four crop edges sit in Bottom, Left, Right, Top order at 0 to 3, and transit comes last at
   * 4.
   */
  public static final int[] CropPanel = { R.attr.cropBottom, R.attr.cropLeft, R.attr.cropRight, R.attr.cropTop, R.attr.transit };
  public static final int CropPanel_cropBottom = 0;
  public static final int CropPanel_cropLeft = 1;
  public static final int CropPanel_cropRight = 2;
  public static final int CropPanel_cropTop = 3;
  public static final int CropPanel_transit = 4;
  /**
   * A one-element array, so 0 is its only valid index. Attributes for children are in
   * DockPanel_Layout, whose positions start again at 0.
   */
  public static final int[] DockPanel = { R.attr.dockPanelStyle };
  public static final int DockPanel_dockPanelStyle = 0;
  public static final int[] DockPanel_Layout = { 16842931, R.attr.dock };
  public static final int DockPanel_Layout_android_layout_gravity = 0;
  public static final int DockPanel_Layout_dock = 1;
  /**
   * The four R.attr entries take positions 0 to 3, with the two width entries ahead of the two
   * colour entries. ebeneLineWith is kept as spelled, since the constant must match its R.attr
   * name.
   */
  public static final int[] EbeneIndikator = { R.attr.ebeneGapWidth, R.attr.ebeneLineWith, R.attr.ebeneNormalColor, R.attr.ebeneSelectedColor };
  public static final int EbeneIndikator_ebeneGapWidth = 0;
  public static final int EbeneIndikator_ebeneLineWith = 1;
  public static final int EbeneIndikator_ebeneNormalColor = 2;
  public static final int EbeneIndikator_ebeneSelectedColor = 3;
  /**
   * clearText, clearTextPadding and clearTextVisible fill 0 to 2, and forceSIP is 3.
   */
  public static final int[] EditTextSIP = { R.attr.clearText, R.attr.clearTextPadding, R.attr.clearTextVisible, R.attr.forceSIP };
  public static final int EditTextSIP_clearText = 0;
  public static final int EditTextSIP_clearTextPadding = 1;
  public static final int EditTextSIP_clearTextVisible = 2;
  public static final int EditTextSIP_forceSIP = 3;
  /**
   * fadingColor and fadingPosition are 0 and 1 here and in ScrollEdge. Position 2 differs:
   * fadingSizeFactor here, fadingSize in ScrollEdge.
   */
  public static final int[] FadingEdge = { R.attr.fadingColor, R.attr.fadingPosition, R.attr.fadingSizeFactor, R.attr.fadingTransparent };
  public static final int FadingEdge_fadingColor = 0;
  public static final int FadingEdge_fadingPosition = 1;
  public static final int FadingEdge_fadingSizeFactor = 2;
  public static final int FadingEdge_fadingTransparent = 3;
  public static final int[] FitText = { R.attr.group, R.attr.maxTextSize, R.attr.minTextSize };
  public static final int FitText_group = 0;
  public static final int FitText_maxTextSize = 1;
  public static final int FitText_minTextSize = 2;
  public static final int[] FitTextPanel = { R.attr.maxTextSize, R.attr.minTextSize };
  public static final int FitTextPanel_maxTextSize = 0;
  public static final int FitTextPanel_minTextSize = 1;
  /**
   * 16842927 at 0 carries the android_gravity name. The same id is at 3 in AutoFitText and
   * AutoSizeText_2 and at 0 in LazyListView, so each array needs its own constant.
   */
  public static final int[] FlowGridPanel = { 16842927, R.attr.flowGridPanelStyle };
  public static final int FlowGridPanel_android_gravity = 0;
  public static final int FlowGridPanel_flowGridPanelStyle = 1;
  /**
   * The six font provider ids take positions 0 to 5. In this array fontProviderFetchTimeout is 3.
   */
  public static final int[] FontFamily = { R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery };
  public static final int FontFamily_fontProviderAuthority = 0;
  public static final int FontFamily_fontProviderCerts = 1;
  public static final int FontFamily_fontProviderFetchStrategy = 2;
  public static final int FontFamily_fontProviderFetchTimeout = 3;
  public static final int FontFamily_fontProviderPackage = 4;
  public static final int FontFamily_fontProviderQuery = 5;
  public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 16844143, 16844144, R.attr.font, R.attr.fontStyle, R.attr.fontVariationSettings, R.attr.fontWeight, R.attr.ttcIndex };
  /**
   * Each of the five font names appears twice: as a numeric id at 0 to 4 and as an R.attr entry at
   * 5 to 9. The two halves are ordered differently. For example, android_fontWeight is 1 but
   * fontWeight is 8, and android_ttcIndex is 3 but ttcIndex is 9, so one constant can't be derived
   * from its pair by adding 5.
   */
  public static final int FontFamilyFont_android_font = 0;
  public static final int FontFamilyFont_android_fontWeight = 1;
  public static final int FontFamilyFont_android_fontStyle = 2;
  public static final int FontFamilyFont_android_ttcIndex = 3;
  public static final int FontFamilyFont_android_fontVariationSettings = 4;
  public static final int FontFamilyFont_font = 5;
  public static final int FontFamilyFont_fontStyle = 6;
  public static final int FontFamilyFont_fontVariationSettings = 7;
  public static final int FontFamilyFont_fontWeight = 8;
  public static final int FontFamilyFont_ttcIndex = 9;
  public static final int[] Fragment = { 16842755, 16842960, 16842961 };
  /**
   * 16842960 and 16842961 sit at 1 and 2 here and at 9 and 10 in View, under the android_id and
   * android_tag names in both. Fragment_android_id therefore can't index the View array.
   */
  public static final int Fragment_android_name = 0;
  public static final int Fragment_android_id = 1;
  public static final int Fragment_android_tag = 2;
  public static final int[] GeheimEingabe = { 16843088, 16843096, 16843364, R.attr.canPersist, R.attr.confirmHint, R.attr.enabled, R.attr.geheimEingabeStyle, R.attr.layout, R.attr.showConfirm };
  /**
   * Three numeric ids at 0 to 2 push the six R.attr entries to 3 to 8. R.attr.layout is 7 here but
   * 2 in LineButton.
   */
  public static final int GeheimEingabe_android_hint = 0;
  public static final int GeheimEingabe_android_ems = 1;
  public static final int GeheimEingabe_android_imeOptions = 2;
  public static final int GeheimEingabe_canPersist = 3;
  public static final int GeheimEingabe_confirmHint = 4;
  public static final int GeheimEingabe_enabled = 5;
  public static final int GeheimEingabe_geheimEingabeStyle = 6;
  public static final int GeheimEingabe_layout = 7;
  public static final int GeheimEingabe_showConfirm = 8;
  public static final int[] GradientColor = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
  /**
   * Twelve numeric ids with no R.attr entries. The constants follow array order from 0 to 11, with
   * centerColor at 7, after tileMode.
   */
  public static final int GradientColor_android_startColor = 0;
  public static final int GradientColor_android_endColor = 1;
  public static final int GradientColor_android_type = 2;
  public static final int GradientColor_android_centerX = 3;
  public static final int GradientColor_android_centerY = 4;
  public static final int GradientColor_android_gradientRadius = 5;
  public static final int GradientColor_android_tileMode = 6;
  public static final int GradientColor_android_centerColor = 7;
  public static final int GradientColor_android_startX = 8;
  public static final int GradientColor_android_startY = 9;
  public static final int GradientColor_android_endX = 10;
  public static final int GradientColor_android_endY = 11;
  public static final int[] GradientColorItem = { 16843173, 16844052 };
  public static final int GradientColorItem_android_color = 0;
  public static final int GradientColorItem_android_offset = 1;
  public static final int[] GridPanel = { 16842948, R.attr.cellSize, R.attr.gap, R.attr.gapExpandable, R.attr.gapFix, R.attr.gridPanelStyle };
  /**
   * 16842948 carries the android_orientation name wherever it appears. It is at 0 here and in
   * PanoramaSlider_1, RelativePanel, ShrinkPanel, TeilSelector and WrapPanel, and at 1 in
   * LazyListView and SelfScrollableContainer.
   */
  public static final int GridPanel_android_orientation = 0;
  public static final int GridPanel_cellSize = 1;
  public static final int GridPanel_gap = 2;
  public static final int GridPanel_gapExpandable = 3;
  public static final int GridPanel_gapFix = 4;
  public static final int GridPanel_gridPanelStyle = 5;
  public static final int[] ImageCheck = { 16843014, R.attr.autoCheck };
  public static final int ImageCheck_android_checked = 0;
  public static final int ImageCheck_autoCheck = 1;
  /**
   * Both image views start with 16843033 under the android_src name at 0. The style entry is 3 in
   * ImageFitView and 4 in ImageZoomView.
   */
  public static final int[] ImageFitView = { 16843033, R.attr.autoCheck, R.attr.imageFactor, R.attr.imageFitViewStyle, R.attr.imagePadding, R.attr.imageRotation };
  public static final int ImageFitView_android_src = 0;
  public static final int ImageFitView_autoCheck = 1;
  public static final int ImageFitView_imageFactor = 2;
  public static final int ImageFitView_imageFitViewStyle = 3;
  public static final int ImageFitView_imagePadding = 4;
  public static final int ImageFitView_imageRotation = 5;
  public static final int[] ImageZoomView = { 16843033, R.attr.compensateRotation, R.attr.controller, R.attr.fitMode, R.attr.imageZoomViewStyle };
  public static final int ImageZoomView_android_src = 0;
  public static final int ImageZoomView_compensateRotation = 1;
  public static final int ImageZoomView_controller = 2;
  public static final int ImageZoomView_fitMode = 3;
  public static final int ImageZoomView_imageZoomViewStyle = 4;
  public static final int[] LazyItemsView = { R.attr.fadeColor, R.attr.gravityTop, R.attr.lazyItemsViewStyle, R.attr.scrollFadingSize, R.attr.scrollPaddingBottom, R.attr.scrollPaddingLeft, R.attr.scrollPaddingRight, R.attr.scrollPaddingTop, R.attr.showExtras, R.attr.showExtrasWhenEmpty };
  /**
   * The fade colour and scroll padding ids are shared with LazyListView at other positions. For
   * example, fadeColor is 0 here and 2 there, and scrollPaddingBottom is 4 here and 5 there.
   */
  public static final int LazyItemsView_fadeColor = 0;
  public static final int LazyItemsView_gravityTop = 1;
  public static final int LazyItemsView_lazyItemsViewStyle = 2;
  public static final int LazyItemsView_scrollFadingSize = 3;
  public static final int LazyItemsView_scrollPaddingBottom = 4;
  public static final int LazyItemsView_scrollPaddingLeft = 5;
  public static final int LazyItemsView_scrollPaddingRight = 6;
  public static final int LazyItemsView_scrollPaddingTop = 7;
  public static final int LazyItemsView_showExtras = 8;
  public static final int LazyItemsView_showExtrasWhenEmpty = 9;
  /**
   * LazyItemsView_Layout and LazyListView_Layout both hold 16842927 at 0. They differ at 1:
   * R.attr.itemsRole here, R.attr.role in LazyListView_Layout.
   */
  public static final int[] LazyItemsView_Layout = { 16842927, R.attr.itemsRole };
  public static final int LazyItemsView_Layout_android_gravity = 0;
  public static final int LazyItemsView_Layout_itemsRole = 1;
  public static final int[] LazyListView = { 16842927, 16842948, R.attr.fadeColor, R.attr.lazyItemSize, R.attr.lazyListViewStyle, R.attr.scrollPaddingBottom, R.attr.scrollPaddingLeft, R.attr.scrollPaddingRight, R.attr.scrollPaddingTop, R.attr.secondaryFloating, R.attr.secondaryScrolling, R.attr.secondaryTouched, R.attr.supportMove };
  /**
   * The two numeric ids fill 0 and 1, so the R.attr entries start at 2. The three secondary
   * entries are 9 to 11, and supportMove is last at 12.
   */
  public static final int LazyListView_android_gravity = 0;
  public static final int LazyListView_android_orientation = 1;
  public static final int LazyListView_fadeColor = 2;
  public static final int LazyListView_lazyItemSize = 3;
  public static final int LazyListView_lazyListViewStyle = 4;
  public static final int LazyListView_scrollPaddingBottom = 5;
  public static final int LazyListView_scrollPaddingLeft = 6;
  public static final int LazyListView_scrollPaddingRight = 7;
  public static final int LazyListView_scrollPaddingTop = 8;
  public static final int LazyListView_secondaryFloating = 9;
  public static final int LazyListView_secondaryScrolling = 10;
  public static final int LazyListView_secondaryTouched = 11;
  public static final int LazyListView_supportMove = 12;
  public static final int[] LazyListView_Layout = { 16842927, R.attr.role };
  public static final int LazyListView_Layout_android_gravity = 0;
  public static final int LazyListView_Layout_role = 1;
  public static final int[] LineButton = { R.attr.headerText, R.attr.icon, R.attr.layout, R.attr.lineButtonStyle, R.attr.subText };
  /**
   * headerText, icon, layout, lineButtonStyle and subText take 0 to 4.
   */
  public static final int LineButton_headerText = 0;
  public static final int LineButton_icon = 1;
  public static final int LineButton_layout = 2;
  public static final int LineButton_lineButtonStyle = 3;
  public static final int LineButton_subText = 4;
  public static final int[] MarketLink = { R.attr.details, R.attr.replaceIcon };
  /**
   * details is 0 and replaceIcon is 1.
   */
  public static final int MarketLink_details = 0;
  public static final int MarketLink_replaceIcon = 1;
  public static final int[] MaxSizePanel = { R.attr.maxHeight, R.attr.maxSizePanelStyle, R.attr.maxWidth, R.attr.wrapOnly };
  /**
   * maxSizePanelStyle sits between maxHeight and maxWidth, so maxWidth is 2, not 1, and wrapOnly
   * is 3.
   */
  public static final int MaxSizePanel_maxHeight = 0;
  public static final int MaxSizePanel_maxSizePanelStyle = 1;
  public static final int MaxSizePanel_maxWidth = 2;
  public static final int MaxSizePanel_wrapOnly = 3;
  public static final int[] NavigatePanel = { R.attr.target };
  /**
   * A single-element array, so target is its only valid position.
   */
  public static final int NavigatePanel_target = 0;
  /**
   * The slider's attributes are split over PanoramaSlider_1, PanoramaSlider_2 and
   * PanoramaSlider_Layout, and each array numbers its positions from 0.
   */
  public static final int[] PanoramaSlider_1 = { 16842948 };
  public static final int PanoramaSlider_1_android_orientation = 0;
  public static final int[] PanoramaSlider_2 = { R.attr.slideposition, R.attr.slidepositionDesign };
  public static final int PanoramaSlider_2_slideposition = 0;
  public static final int PanoramaSlider_2_slidepositionDesign = 1;
  public static final int[] PanoramaSlider_Layout = { R.attr.visible };
  public static final int PanoramaSlider_Layout_visible = 0;
  public static final int[] PercentLayout_Layout = { R.attr.layout_aspectRatio, R.attr.layout_heightPercent, R.attr.layout_marginBottomPercent, R.attr.layout_marginEndPercent, R.attr.layout_marginLeftPercent, R.attr.layout_marginPercent, R.attr.layout_marginRightPercent, R.attr.layout_marginStartPercent, R.attr.layout_marginTopPercent, R.attr.layout_widthPercent };
  /**
   * aspectRatio is 0 and heightPercent is 1. The general marginPercent sits at 5, between the Left
   * and Right variants, and widthPercent is last at 9.
   */
  public static final int PercentLayout_Layout_layout_aspectRatio = 0;
  public static final int PercentLayout_Layout_layout_heightPercent = 1;
  public static final int PercentLayout_Layout_layout_marginBottomPercent = 2;
  public static final int PercentLayout_Layout_layout_marginEndPercent = 3;
  public static final int PercentLayout_Layout_layout_marginLeftPercent = 4;
  public static final int PercentLayout_Layout_layout_marginPercent = 5;
  public static final int PercentLayout_Layout_layout_marginRightPercent = 6;
  public static final int PercentLayout_Layout_layout_marginStartPercent = 7;
  public static final int PercentLayout_Layout_layout_marginTopPercent = 8;
  public static final int PercentLayout_Layout_layout_widthPercent = 9;
  public static final int[] PercentPaddingPanel = { R.attr.direction, R.attr.paddingBottomNominal, R.attr.paddingLeftNominal, R.attr.paddingNominal, R.attr.paddingRightNominal, R.attr.paddingStandard, R.attr.paddingTopNominal };
  /**
   * paddingNominal sits at 3, between the Left and Right nominal paddings, and paddingStandard is
   * 5, before paddingTopNominal at 6.
   */
  public static final int PercentPaddingPanel_direction = 0;
  public static final int PercentPaddingPanel_paddingBottomNominal = 1;
  public static final int PercentPaddingPanel_paddingLeftNominal = 2;
  public static final int PercentPaddingPanel_paddingNominal = 3;
  public static final int PercentPaddingPanel_paddingRightNominal = 4;
  public static final int PercentPaddingPanel_paddingStandard = 5;
  public static final int PercentPaddingPanel_paddingTopNominal = 6;
  public static final int[] RelativePanel = { 16842948 };
  public static final int RelativePanel_android_orientation = 0;
  /**
   * drift, scale and weight take 0 to 2. RelativePanel itself holds only the orientation id.
   */
  public static final int[] RelativePanel_Layout = { R.attr.layout_drift, R.attr.layout_scale, R.attr.layout_weight };
  public static final int RelativePanel_Layout_layout_drift = 0;
  public static final int RelativePanel_Layout_layout_scale = 1;
  public static final int RelativePanel_Layout_layout_weight = 2;
  public static final int[] ScrollBars = { R.attr.magneticGlowBottom, R.attr.magneticGlowLeft, R.attr.magneticGlowRight, R.attr.magneticGlowTop, R.attr.scrollBarsStyle };
  /**
   * The four glow ids fill 0 to 3 in Bottom, Left, Right, Top order, and the style entry follows
   * at 4.
   */
  public static final int ScrollBars_magneticGlowBottom = 0;
  public static final int ScrollBars_magneticGlowLeft = 1;
  public static final int ScrollBars_magneticGlowRight = 2;
  public static final int ScrollBars_magneticGlowTop = 3;
  public static final int ScrollBars_scrollBarsStyle = 4;
  /**
   * This shares the fading and magneticGlow ids with FadingEdge and ScrollBars. Here fadingSize
   * (R.attr.fadingSize) falls between fadingPosition and the glow ids, which shifts the glow constants to
   * 3 to 6.
   */
  public static final int[] ScrollEdge = { R.attr.fadingColor, R.attr.fadingPosition, R.attr.fadingSize, R.attr.magneticGlowBottom, R.attr.magneticGlowLeft, R.attr.magneticGlowRight, R.attr.magneticGlowTop };
  public static final int ScrollEdge_fadingColor = 0;
  public static final int ScrollEdge_fadingPosition = 1;
  public static final int ScrollEdge_fadingSize = 2;
  public static final int ScrollEdge_magneticGlowBottom = 3;
  public static final int ScrollEdge_magneticGlowLeft = 4;
  public static final int ScrollEdge_magneticGlowRight = 5;
  public static final int ScrollEdge_magneticGlowTop = 6;
  /**
   * The last two constants are declared out of position order. selberOnly is 4 (R.attr.selberOnly) and
   * the style entry is 5 (R.attr.selfScrollableContainerStyle), following the array.
   */
  public static final int[] SelfScrollableContainer = { 16842927, 16842948, R.attr.inner, R.attr.isInner, R.attr.selberOnly, R.attr.selfScrollableContainerStyle };
  /**
   * The two numeric ids fill 0 and 1, as in LazyListView, so the R.attr entries start at 2.
   */
  public static final int SelfScrollableContainer_android_gravity = 0;
  public static final int SelfScrollableContainer_android_orientation = 1;
  public static final int SelfScrollableContainer_inner = 2;
  public static final int SelfScrollableContainer_isInner = 3;
  public static final int SelfScrollableContainer_selfScrollableContainerStyle = 5;
  public static final int SelfScrollableContainer_selberOnly = 4;
  public static final int[] ShrinkPanel = { 16842948, R.attr.shrinkPanelStyle };
  /**
   * ShrinkPanel and ShrinkPanel_Layout each hold two entries at 0 and 1; layout_minSize and
   * layout_shrinkable apply to the separate layout array.
   */
  public static final int ShrinkPanel_android_orientation = 0;
  public static final int ShrinkPanel_shrinkPanelStyle = 1;
  public static final int[] ShrinkPanel_Layout = { R.attr.layout_minSize, R.attr.layout_shrinkable };
  public static final int ShrinkPanel_Layout_layout_minSize = 0;
  public static final int ShrinkPanel_Layout_layout_shrinkable = 1;
  public static final int[] TeilSelector = { 16842948, R.attr.anzahlTeile, R.attr.teil, R.attr.teilSelectorStyle };
  /**
   * R.attr.teil is at 2 here but at 0 in TeilSelector_Layout, so TeilSelector_teil and
   * TeilSelector_Layout_teil differ even though both read the same id.
   */
  public static final int TeilSelector_android_orientation = 0;
  public static final int TeilSelector_anzahlTeile = 1;
  public static final int TeilSelector_teil = 2;
  public static final int TeilSelector_teilSelectorStyle = 3;
  public static final int[] TeilSelector_Layout = { R.attr.teil, R.attr.teilRole, R.attr.teilSpan };
  public static final int TeilSelector_Layout_teil = 0;
  public static final int TeilSelector_Layout_teilRole = 1;
  public static final int TeilSelector_Layout_teilSpan = 2;
  public static final int[] TextViewLinks = { R.attr.followLinks };
  /**
   * A one-element array, so followLinks is 0.
   */
  public static final int TextViewLinks_followLinks = 0;
  public static final int[] TitleBarDropDownContainer = { R.attr.menu_background, R.attr.menu_margin, R.attr.menu_marginTop, R.attr.separatorSpalten, R.attr.separatorZeilen, R.attr.titleBarDropDownContainerStyle };
  /**
   * The three menu entries take 0 to 2, the separator entries 3 and 4, and the style entry is last
   * at 5.
   */
  public static final int TitleBarDropDownContainer_menu_background = 0;
  public static final int TitleBarDropDownContainer_menu_margin = 1;
  public static final int TitleBarDropDownContainer_menu_marginTop = 2;
  public static final int TitleBarDropDownContainer_separatorSpalten = 3;
  public static final int TitleBarDropDownContainer_separatorZeilen = 4;
  public static final int TitleBarDropDownContainer_titleBarDropDownContainerStyle = 5;
  public static final int[] TitleMenuBar = { R.attr.maxInTitle, R.attr.titleMenuBarStyle };
  /**
   * maxInTitle is 0 and titleMenuBarStyle is 1.
   */
  public static final int TitleMenuBar_maxInTitle = 0;
  public static final int TitleMenuBar_titleMenuBarStyle = 1;
  public static final int[] ValuePreferenceStyle = { 16843062, 16843241, R.attr.min };
  /**
   * The maximum and summary come from numeric ids at 0 and 1, while the minimum is R.attr.min at
   * 2, so min and max are read from different id spaces.
   */
  public static final int ValuePreferenceStyle_android_max = 0;
  public static final int ValuePreferenceStyle_android_summary = 1;
  public static final int ValuePreferenceStyle_min = 2;
  public static final int[] ValueSelector = { R.attr.hintColorLeft, R.attr.hintColorRight, R.attr.istBar, R.attr.lineal, R.attr.linealHeight, R.attr.maxValue, R.attr.showHint, R.attr.slider, R.attr.step, R.attr.value, R.attr.valueBar, R.attr.valueFill, R.attr.valueSelectorStyle };
  /**
   * Thirteen R.attr entries at 0 to 12. maxValue is 5, value is 9, and valueSelectorStyle is last
   * at 12.
   */
  public static final int ValueSelector_hintColorLeft = 0;
  public static final int ValueSelector_hintColorRight = 1;
  public static final int ValueSelector_istBar = 2;
  public static final int ValueSelector_lineal = 3;
  public static final int ValueSelector_linealHeight = 4;
  public static final int ValueSelector_maxValue = 5;
  public static final int ValueSelector_showHint = 6;
  public static final int ValueSelector_slider = 7;
  public static final int ValueSelector_step = 8;
  public static final int ValueSelector_value = 9;
  public static final int ValueSelector_valueBar = 10;
  public static final int ValueSelector_valueFill = 11;
  public static final int ValueSelector_valueSelectorStyle = 12;
  public static final int[] View = { 16842752, 16842851, 16842852, 16842853, 16842854, 16842855, 16842856, 16842857, 16842879, 16842960, 16842961, 16842962, 16842963, 16842964, 16842965, 16842966, 16842967, 16842968, 16842969, 16842970, 16842971, 16842972, 16842973, 16842974, 16842975, 16842976, 16842977, 16842978, 16842979, 16842980, 16842981, 16842982, 16842983, 16842984, 16842985, 16843071, 16843072, 16843285, 16843286, 16843342, 16843358, 16843375, 16843379, 16843432, 16843433, 16843434, R.attr.paddingEnd, R.attr.paddingStart, R.attr.theme };
  /**
   * The constants are declared out of position order, but across the 49 entries each position from
   * 0 to 48 is used by exactly one constant. View_android_theme is 0, the first numeric id, while
   * View_theme is 48, the R.attr.theme entry at the end.
   */
  public static final int View_theme = 48;
  public static final int View_android_focusable = 19;
  public static final int View_paddingEnd = 46;
  public static final int View_android_scrollbarTrackVertical = 5;
  public static final int View_android_contentDescription = 42;
  public static final int View_android_nextFocusRight = 27;
  public static final int View_android_fadeScrollbars = 45;
  public static final int View_android_isScrollContainer = 39;
  /**
   * Positions 9 and 10 hold the same ids that Fragment holds at 1 and 2.
   */
  public static final int View_android_id = 9;
  public static final int View_android_drawingCacheQuality = 33;
  public static final int View_android_fadingEdge = 24;
  public static final int View_android_background = 13;
  public static final int View_android_scrollbarDefaultDelayBeforeFade = 44;
  public static final int View_android_scrollbarStyle = 8;
  public static final int View_android_scrollX = 11;
  public static final int View_android_scrollbarFadeDuration = 43;
  public static final int View_android_scrollbarAlwaysDrawHorizontalTrack = 6;
  /**
   * The three R.attr entries come after the 46 numeric ids: paddingEnd is 46, paddingStart is 47
   * and theme is 48.
   */
  public static final int View_paddingStart = 47;
  public static final int View_android_fitsSystemWindows = 22;
  public static final int View_android_nextFocusUp = 28;
  public static final int View_android_scrollbarAlwaysDrawVerticalTrack = 7;
  public static final int View_android_tag = 10;
  public static final int View_android_soundEffectsEnabled = 37;
  /**
   * The five padding entries are contiguous at 14 to 18 in the order padding, Left, Top, Right,
   * Bottom. For example, paddingBottom is 18, four past padding.
   */
  public static final int View_android_padding = 14;
  public static final int View_android_paddingBottom = 18;
  public static final int View_android_clickable = 30;
  public static final int View_android_minHeight = 36;
  public static final int View_android_paddingLeft = 15;
  public static final int View_android_focusableInTouchMode = 20;
  public static final int View_android_theme = 0;
  public static final int View_android_paddingTop = 16;
  public static final int View_android_onClick = 41;
  public static final int View_android_visibility = 21;
  public static final int View_android_hapticFeedbackEnabled = 40;
  public static final int View_android_scrollY = 12;
  public static final int View_android_scrollbars = 23;
  public static final int View_android_scrollbarSize = 1;
  public static final int View_android_duplicateParentState = 34;
  public static final int View_android_longClickable = 31;
  public static final int View_android_minWidth = 35;
  public static final int View_android_paddingRight = 17;
  public static final int View_android_fadingEdgeLength = 25;
  public static final int View_android_scrollbarTrackHorizontal = 4;
  public static final int View_android_scrollbarThumbHorizontal = 2;
  public static final int View_android_keepScreenOn = 38;
  public static final int View_android_scrollbarThumbVertical = 3;
  public static final int View_android_nextFocusDown = 29;
  public static final int View_android_saveEnabled = 32;
  public static final int View_android_nextFocusLeft = 26;
  public static final int[] WrapPanel = { 16842948 };
  /**
   * WrapPanel holds only the orientation id at 0. Child settings are in WrapPanel_Layout, where
   * layout_gravity is 0 and wrap_rule is 1.
   */
  public static final int WrapPanel_android_orientation = 0;
  public static final int[] WrapPanel_Layout = { 16842931, R.attr.wrap_rule };
  public static final int WrapPanel_Layout_android_layout_gravity = 0;
  public static final int WrapPanel_Layout_wrap_rule = 1;
}
