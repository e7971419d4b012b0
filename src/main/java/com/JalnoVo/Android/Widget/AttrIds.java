package com.JalnoVo.Android.Widget;

/**
 * Each value is an Android resource id for a custom or library attribute, used to look up values
 * from XML layouts, styles and themes. The numbers must match the ids the resource compiler
 * assigned for this package; a value that drifts from the generated table makes lookups read the
 * wrong attribute or nothing at all.
 */
public final class AttrIds {
    /**
     * Ids are plain int constants, so callers compile them inline; changing a value here needs
     * every dependent class rebuilt or they keep the old number.
     */
    public static final int layout = 2130968891;
    public static final int supportMove = 2130969145;
    public static final int cellSize = 2130968670;
    /**
     * The percent layout attributes hold fractions of the parent's size, read through TypedArray
     * as fractions rather than dimensions.
     */
    public static final int layout_widthPercent = 2130968971;
    public static final int layout_heightPercent = 2130968950;
    public static final int layout_marginPercent = 2130968959;
    public static final int layout_marginLeftPercent = 2130968957;
    public static final int layout_marginTopPercent = 2130968964;
    public static final int layout_marginRightPercent = 2130968960;
    public static final int layout_marginBottomPercent = 2130968954;
    public static final int layout_marginStartPercent = 2130968963;
    public static final int layout_marginEndPercent = 2130968956;
    /**
     * The aspect ratio attribute pairs with the width and height percent attributes, letting one
     * side follow from the other.
     */
    public static final int layout_aspectRatio = 2130968895;
    public static final int statusBarBackground = 2130969135;
    public static final int keylines = 2130968877;
    /**
     * Anchor, keyline, inset edge and behavior ids belong to the coordinator layout attributes and
     * must keep the values that library's styleable arrays expect.
     */
    public static final int layout_anchor = 2130968893;
    public static final int layout_keyline = 2130968953;
    public static final int layout_anchorGravity = 2130968894;
    public static final int gravityTop = 2130968835;
    public static final int layout_insetEdge = 2130968952;
    public static final int layout_dodgeInsetEdges = 2130968939;
    public static final int layout_behavior = 2130968896;
    public static final int maxHeight = 2130969000;
    public static final int maxWidth = 2130969005;
    /**
     * The font provider ids describe a downloadable font request; authority, package, query and
     * certificates are meant to be supplied together.
     */
    public static final int fontProviderAuthority = 2130968819;
    public static final int fontProviderCerts = 2130968820;
    public static final int fontProviderFetchStrategy = 2130968821;
    public static final int fontProviderFetchTimeout = 2130968822;
    public static final int fontProviderPackage = 2130968823;
    public static final int fontProviderQuery = 2130968824;
    public static final int font = 2130968817;
    public static final int fontStyle = 2130968825;
    public static final int fontVariationSettings = 2130968826;
    /**
     * Index of a face inside a TrueType collection font file.
     */
    public static final int ttcIndex = 2130969211;
    public static final int fontWeight = 2130968827;
    public static final int alpha = 2130968620;
    /**
     * The four scroll padding ids are set one per side and are independent, so a style may give
     * only some of them.
     */
    public static final int scrollPaddingLeft = 2130969089;
    public static final int scrollPaddingRight = 2130969090;
    public static final int scrollPaddingTop = 2130969091;
    public static final int scrollPaddingBottom = 2130969088;
    /**
     * The magnetic glow ids come as a set of four, one per edge, in the same left, right, top,
     * bottom order used by the scroll padding ids.
     */
    public static final int magneticGlowLeft = 2130968995;
    public static final int magneticGlowRight = 2130968996;
    public static final int magneticGlowTop = 2130968997;
    public static final int magneticGlowBottom = 2130968994;
    /**
     * The value, min, max and step ids form one numeric range; a consumer needs the step to be
     * positive and the value to lie between min and max.
     */
    public static final int value = 2130969213;
    public static final int min = 2130969015;
    public static final int maxValue = 2130969004;
    public static final int clearText = 2130968706;
    public static final int step = 2130969136;
    public static final int lineal = 2130968979;
    public static final int dock = 2130968763;
    /**
     * Attributes ending in Style name a theme attribute that points at a default style, used as
     * the defStyleAttr when a widget reads its attributes.
     */
    public static final int geheimEingabeStyle = 2130968833;
    public static final int showHint = 2130969115;
    public static final int hintColorLeft = 2130968843;
    public static final int hintColorRight = 2130968844;
    public static final int forceSIP = 2130968828;
    public static final int confirmHint = 2130968728;
    public static final int ebeneGapWidth = 2130968785;
    public static final int gap = 2130968829;
    public static final int slider = 2130969125;
    public static final int ebeneLineWith = 2130968787;
    public static final int ebeneNormalColor = 2130968788;
    public static final int ebeneSelectedColor = 2130968789;
    public static final int scrollFadingSize = 2130969087;
    public static final int compensateRotation = 2130968727;
    /**
     * The nominal padding ids per side sit beside a single paddingNominal and a paddingStandard
     * id, so a widget can take one value for all sides or separate ones.
     */
    public static final int paddingLeftNominal = 2130969033;
    public static final int paddingRightNominal = 2130969035;
    public static final int paddingTopNominal = 2130969039;
    public static final int paddingBottomNominal = 2130969031;
    public static final int paddingStandard = 2130969036;
    public static final int paddingNominal = 2130969034;
    public static final int role = 2130969082;
    public static final int transit = 2130969210;
    public static final int secondaryScrolling = 2130969097;
    public static final int secondaryFloating = 2130969096;
    public static final int secondaryTouched = 2130969098;
    public static final int anzahlTeile = 2130968622;
    public static final int maxInTitle = 2130969001;
    public static final int imageRotation = 2130968862;
    public static final int imageFactor = 2130968859;
    public static final int inner = 2130968871;
    public static final int direction = 2130968757;
    public static final int showConfirm = 2130969109;
    public static final int maxSizePanelStyle = 2130969002;
    public static final int imageCheckStyle = 2130968858;
    public static final int imageFitViewStyle = 2130968860;
    public static final int imageZoomViewStyle = 2130968864;
    public static final int checkButtonStyle = 2130968672;
    public static final int barButtonStyle = 2130968641;
    public static final int ebeneIndikatorStyle = 2130968786;
    public static final int autoSizeTextStyle = 2130968632;
    public static final int fadingEdgeStyle = 2130968800;
    public static final int autoFitTextStyle = 2130968627;
    public static final int lineButtonStyle = 2130968977;
    public static final int selfScrollableContainerStyle = 2130969103;
    public static final int linealHeight = 2130968980;
    public static final int lazyListViewStyle = 2130968976;
    public static final int lazyItemsViewStyle = 2130968974;
    public static final int separatorZeilen = 2130969105;
    public static final int separatorSpalten = 2130969104;
    public static final int dockPanelStyle = 2130968764;
    public static final int flowGridPanelStyle = 2130968815;
    public static final int gridPanelStyle = 2130968836;
    public static final int shrinkPanelStyle = 2130969121;
    public static final int wrapPanelStyle = 2130969232;
    public static final int titleMenuBarStyle = 2130969196;
    public static final int valueSelectorStyle = 2130969217;
    public static final int teilSelectorStyle = 2130969153;
    public static final int teil = 2130969151;
    public static final int teilRole = 2130969152;
    public static final int navigatePanelStyle = 2130969020;
    public static final int scrollBarsStyle = 2130969085;
    public static final int cropPanelStyle = 2130968745;
    /**
     * The crop ids, one per edge, set how much of a child the crop panel cuts away on that side.
     */
    public static final int cropLeft = 2130968744;
    public static final int cropTop = 2130968747;
    public static final int cropRight = 2130968746;
    public static final int cropBottom = 2130968743;
    public static final int target = 2130969150;
    public static final int group = 2130968837;
    public static final int icon = 2130968847;
    public static final int wrap_rule = 2130969233;
    /**
     * The fixed gap and the expandable gap are separate attributes, so spacing can keep a minimum
     * and still take up extra room.
     */
    public static final int gapFix = 2130968832;
    public static final int gapExpandable = 2130968831;
    /**
     * The drift, min size, scale and shrinkable attributes carry the layout_ prefix, so they are
     * read from a child's layout parameters, not from the panel itself.
     */
    public static final int layout_drift = 2130968940;
    public static final int layout_minSize = 2130968966;
    public static final int layout_scale = 2130968968;
    public static final int layout_shrinkable = 2130968969;
    public static final int setNightMode = 2130969106;
    public static final int followLinks = 2130968816;
    public static final int textViewLinksStyle = 2130969175;
    public static final int itemsRole = 2130968876;
    public static final int lazyItemSize = 2130968973;
    public static final int lazyListViewFadeColor = 2130968975;
    public static final int fadingTransparent = 2130968804;
    public static final int fadingColor = 2130968799;
    public static final int fadingSize = 2130968802;
    public static final int fadingSizeFactor = 2130968803;
    public static final int selberOnly = 2130969100;
    public static final int headerText = 2130968838;
    public static final int subText = 2130969138;
    public static final int radio = 2130969070;
    public static final int imagePadding = 2130968861;
    /**
     * The menu title bar colours split into title, menu and short menu text, so each can be themed
     * on its own.
     */
    public static final int menuTitleBarTextColor = 2130969010;
    public static final int menuTitleBarMenuTextColor = 2130969009;
    public static final int menuTitleBarMenuShortTextColor = 2130969008;
    public static final int menuTitleBar = 2130969007;
    public static final int menu_margin = 2130969013;
    public static final int menu_marginTop = 2130969014;
    public static final int menuTitleIcon = 2130969011;
    public static final int menu_background = 2130969012;
    public static final int clearTextPadding = 2130968707;
    public static final int visible = 2130969219;
    public static final int autoCheck = 2130968625;
    public static final int enabled = 2130968796;
    public static final int naviDialogBackground = 2130969018;
    public static final int naviDialogFrameBackground = 2130969019;
    public static final int controller = 2130968741;
    public static final int wrapOnly = 2130969231;
    public static final int layout_weight = 2130968970;
    /**
     * Max and min text size bound auto fitting; a fitter needs min not larger than max to find a
     * size.
     */
    public static final int maxTextSize = 2130969003;
    public static final int minTextSize = 2130969016;
    public static final int clearTextVisible = 2130968708;
    public static final int isInner = 2130968872;
    public static final int fitMode = 2130968812;
    public static final int fitTextStyle = 2130968814;
    public static final int fitTextPanelStyle = 2130968813;
    public static final int textFactor = 2130969167;
    public static final int fadeColor = 2130968798;
    public static final int textPadding = 2130969168;
    /**
     * The per-side text padding ids override the single textPadding for their own side.
     */
    public static final int textPaddingLeft = 2130969170;
    public static final int textPaddingTop = 2130969172;
    public static final int textPaddingRight = 2130969171;
    public static final int textPaddingBottom = 2130969169;
    public static final int valuePreferenceStyle = 2130969216;
    public static final int valueFill = 2130969215;
    public static final int valueBar = 2130969214;
    public static final int slidepositionDesign = 2130969124;
    public static final int slideposition = 2130969123;
    public static final int scrollEdgeStyle = 2130969086;
    public static final int marketLinkStyle = 2130968998;
    public static final int buttonPosition = 2130968662;
    public static final int canPersist = 2130968669;
    public static final int coordinatorLayoutStyle = 2130968742;
    public static final int details = 2130968750;
    public static final int editTextSIPStyle = 2130968792;
    public static final int fadingPosition = 2130968801;
    public static final int istBar = 2130968874;
    public static final int replaceIcon = 2130969080;
    public static final int showExtras = 2130969113;
    public static final int showExtrasWhenEmpty = 2130969114;
    public static final int teilSpan = 2130969154;
    public static final int titleBarDropDownContainerStyle = 2130969187;
}
