/*
 * Republishes entries of Android's generated R.attr table as public static final int fields of one
 * final class, so callers can name these attribute ids as AttrIds members. Each field takes the
 * same name as the R.attr entry it copies. Every field is a single independent assignment with no
 * logic, and none reads another, so declaration order has no effect on any value. If an R.attr
 * field is a compile-time constant, the copy here is one too and is inlined into the classes that
 * read it; otherwise it is set when AttrIds is first initialized.
 */
package com.JalnoVo.Android.Widget;

/**
 * No constructor is written, so Java supplies a public no-argument one, and final only blocks
 * subclassing. The class holds nothing but static fields, so an instance would carry no data of
 * its own.
 */
public final class AttrIds {
    /**
     * The compiler checks only the right-hand side: if a resource attribute is renamed or removed,
     * that line stops compiling. The left-hand name is free, so matching it to the R.attr name is
     * a convention; renaming it breaks any code that reads the old name, even though R still
     * compiles.
     */
    public static final int layout = R.attr.layout;
    public static final int supportMove = R.attr.supportMove;
    public static final int cellSize = R.attr.cellSize;
    /**
     * The percent fields give width and height one id each, then a general margin id and one per
     * side, with start and end kept as separate fields beside left and right, each read from its
     * own R.attr entry.
     */
    public static final int layout_widthPercent = R.attr.layout_widthPercent;
    public static final int layout_heightPercent = R.attr.layout_heightPercent;
    public static final int layout_marginPercent = R.attr.layout_marginPercent;
    public static final int layout_marginLeftPercent = R.attr.layout_marginLeftPercent;
    public static final int layout_marginTopPercent = R.attr.layout_marginTopPercent;
    public static final int layout_marginRightPercent = R.attr.layout_marginRightPercent;
    public static final int layout_marginBottomPercent = R.attr.layout_marginBottomPercent;
    public static final int layout_marginStartPercent = R.attr.layout_marginStartPercent;
    public static final int layout_marginEndPercent = R.attr.layout_marginEndPercent;
    public static final int layout_aspectRatio = R.attr.layout_aspectRatio;
    public static final int statusBarBackground = R.attr.statusBarBackground;
    public static final int keylines = R.attr.keylines;
    public static final int layout_anchor = R.attr.layout_anchor;
    public static final int layout_keyline = R.attr.layout_keyline;
    public static final int layout_anchorGravity = R.attr.layout_anchorGravity;
    public static final int gravityTop = R.attr.gravityTop;
    public static final int layout_insetEdge = R.attr.layout_insetEdge;
    public static final int layout_dodgeInsetEdges = R.attr.layout_dodgeInsetEdges;
    public static final int layout_behavior = R.attr.layout_behavior;
    public static final int maxHeight = R.attr.maxHeight;
    public static final int maxWidth = R.attr.maxWidth;
    /**
     * The eleven lines from fontProviderAuthority to fontWeight hold every font-prefixed field in
     * the class, with ttcIndex placed among them.
     */
    public static final int fontProviderAuthority = R.attr.fontProviderAuthority;
    public static final int fontProviderCerts = R.attr.fontProviderCerts;
    public static final int fontProviderFetchStrategy = R.attr.fontProviderFetchStrategy;
    public static final int fontProviderFetchTimeout = R.attr.fontProviderFetchTimeout;
    public static final int fontProviderPackage = R.attr.fontProviderPackage;
    public static final int fontProviderQuery = R.attr.fontProviderQuery;
    public static final int font = R.attr.font;
    public static final int fontStyle = R.attr.fontStyle;
    public static final int fontVariationSettings = R.attr.fontVariationSettings;
    public static final int ttcIndex = R.attr.ttcIndex;
    public static final int fontWeight = R.attr.fontWeight;
    public static final int alpha = R.attr.alpha;
    /**
     * Scroll padding and glow each come as a quartet of left, right, top and bottom fields, one id
     * per edge, with no shared all-edges field for either group.
     */
    public static final int scrollPaddingLeft = R.attr.scrollPaddingLeft;
    public static final int scrollPaddingRight = R.attr.scrollPaddingRight;
    public static final int scrollPaddingTop = R.attr.scrollPaddingTop;
    public static final int scrollPaddingBottom = R.attr.scrollPaddingBottom;
    public static final int magneticGlowLeft = R.attr.magneticGlowLeft;
    public static final int magneticGlowRight = R.attr.magneticGlowRight;
    public static final int magneticGlowTop = R.attr.magneticGlowTop;
    public static final int magneticGlowBottom = R.attr.magneticGlowBottom;
    public static final int value = R.attr.value;
    public static final int min = R.attr.min;
    public static final int maxValue = R.attr.maxValue;
    public static final int clearText = R.attr.clearText;
    public static final int step = R.attr.step;
    public static final int lineal = R.attr.lineal;
    public static final int dock = R.attr.dock;
    /**
     * Fields ending in Style are spread through the table rather than grouped. Since order has no
     * effect, new fields can go anywhere, but a name may appear only once, because two fields with
     * the same name in one class do not compile.
     */
    public static final int geheimEingabeStyle = R.attr.geheimEingabeStyle;
    public static final int showHint = R.attr.showHint;
    public static final int hintColorLeft = R.attr.hintColorLeft;
    public static final int hintColorRight = R.attr.hintColorRight;
    public static final int forceSIP = R.attr.forceSIP;
    public static final int confirmHint = R.attr.confirmHint;
    /**
     * The ebene-prefixed fields are not contiguous: gap and slider sit between them, and
     * ebeneIndikatorStyle appears further down, so a search by prefix is needed to find them all.
     */
    public static final int ebeneGapWidth = R.attr.ebeneGapWidth;
    public static final int gap = R.attr.gap;
    public static final int slider = R.attr.slider;
    public static final int ebeneLineWith = R.attr.ebeneLineWith;
    public static final int ebeneNormalColor = R.attr.ebeneNormalColor;
    public static final int ebeneSelectedColor = R.attr.ebeneSelectedColor;
    public static final int scrollFadingSize = R.attr.scrollFadingSize;
    public static final int compensateRotation = R.attr.compensateRotation;
    /**
     * The four per-edge nominal padding fields are followed by paddingStandard and paddingNominal,
     * which are distinct single fields rather than aliases of the per-edge ones.
     */
    public static final int paddingLeftNominal = R.attr.paddingLeftNominal;
    public static final int paddingRightNominal = R.attr.paddingRightNominal;
    public static final int paddingTopNominal = R.attr.paddingTopNominal;
    public static final int paddingBottomNominal = R.attr.paddingBottomNominal;
    public static final int paddingStandard = R.attr.paddingStandard;
    public static final int paddingNominal = R.attr.paddingNominal;
    public static final int role = R.attr.role;
    public static final int transit = R.attr.transit;
    public static final int secondaryScrolling = R.attr.secondaryScrolling;
    public static final int secondaryFloating = R.attr.secondaryFloating;
    public static final int secondaryTouched = R.attr.secondaryTouched;
    public static final int anzahlTeile = R.attr.anzahlTeile;
    public static final int maxInTitle = R.attr.maxInTitle;
    public static final int imageRotation = R.attr.imageRotation;
    public static final int imageFactor = R.attr.imageFactor;
    public static final int inner = R.attr.inner;
    public static final int direction = R.attr.direction;
    public static final int showConfirm = R.attr.showConfirm;
    public static final int maxSizePanelStyle = R.attr.maxSizePanelStyle;
    public static final int imageCheckStyle = R.attr.imageCheckStyle;
    public static final int imageFitViewStyle = R.attr.imageFitViewStyle;
    public static final int imageZoomViewStyle = R.attr.imageZoomViewStyle;
    public static final int checkButtonStyle = R.attr.checkButtonStyle;
    public static final int barButtonStyle = R.attr.barButtonStyle;
    public static final int ebeneIndikatorStyle = R.attr.ebeneIndikatorStyle;
    public static final int autoSizeTextStyle = R.attr.autoSizeTextStyle;
    public static final int fadingEdgeStyle = R.attr.fadingEdgeStyle;
    public static final int autoFitTextStyle = R.attr.autoFitTextStyle;
    public static final int lineButtonStyle = R.attr.lineButtonStyle;
    public static final int selfScrollableContainerStyle = R.attr.selfScrollableContainerStyle;
    public static final int linealHeight = R.attr.linealHeight;
    public static final int lazyListViewStyle = R.attr.lazyListViewStyle;
    public static final int lazyItemsViewStyle = R.attr.lazyItemsViewStyle;
    public static final int separatorZeilen = R.attr.separatorZeilen;
    public static final int separatorSpalten = R.attr.separatorSpalten;
    public static final int dockPanelStyle = R.attr.dockPanelStyle;
    public static final int flowGridPanelStyle = R.attr.flowGridPanelStyle;
    public static final int gridPanelStyle = R.attr.gridPanelStyle;
    public static final int shrinkPanelStyle = R.attr.shrinkPanelStyle;
    public static final int wrapPanelStyle = R.attr.wrapPanelStyle;
    public static final int titleMenuBarStyle = R.attr.titleMenuBarStyle;
    public static final int valueSelectorStyle = R.attr.valueSelectorStyle;
    public static final int teilSelectorStyle = R.attr.teilSelectorStyle;
    public static final int teil = R.attr.teil;
    public static final int teilRole = R.attr.teilRole;
    public static final int navigatePanelStyle = R.attr.navigatePanelStyle;
    public static final int scrollBarsStyle = R.attr.scrollBarsStyle;
    public static final int cropPanelStyle = R.attr.cropPanelStyle;
    /**
     * The crop fields follow cropPanelStyle and cover only left, top, right and bottom, with no
     * start or end variant.
     */
    public static final int cropLeft = R.attr.cropLeft;
    public static final int cropTop = R.attr.cropTop;
    public static final int cropRight = R.attr.cropRight;
    public static final int cropBottom = R.attr.cropBottom;
    public static final int target = R.attr.target;
    public static final int group = R.attr.group;
    public static final int icon = R.attr.icon;
    public static final int wrap_rule = R.attr.wrap_rule;
    public static final int gapFix = R.attr.gapFix;
    public static final int gapExpandable = R.attr.gapExpandable;
    public static final int layout_drift = R.attr.layout_drift;
    public static final int layout_minSize = R.attr.layout_minSize;
    public static final int layout_scale = R.attr.layout_scale;
    public static final int layout_shrinkable = R.attr.layout_shrinkable;
    public static final int setNightMode = R.attr.setNightMode;
    public static final int followLinks = R.attr.followLinks;
    public static final int textViewLinksStyle = R.attr.textViewLinksStyle;
    public static final int itemsRole = R.attr.itemsRole;
    public static final int lazyItemSize = R.attr.lazyItemSize;
    /**
     * Fading-related ids are split across the table, because fadeColor, lazyListViewFadeColor and
     * fadingPosition sit apart from this block, so a search for the fading prefix alone misses
     * some of them.
     */
    public static final int lazyListViewFadeColor = R.attr.lazyListViewFadeColor;
    public static final int fadingTransparent = R.attr.fadingTransparent;
    public static final int fadingColor = R.attr.fadingColor;
    public static final int fadingSize = R.attr.fadingSize;
    public static final int fadingSizeFactor = R.attr.fadingSizeFactor;
    public static final int selberOnly = R.attr.selberOnly;
    public static final int headerText = R.attr.headerText;
    public static final int subText = R.attr.subText;
    public static final int radio = R.attr.radio;
    public static final int imagePadding = R.attr.imagePadding;
    /**
     * ColorIds declares a field with this same name holding a literal value. Code that uses both
     * must qualify each with its class, because static imports of both would make the simple name
     * clash.
     */
    public static final int menuTitleBarTextColor = R.attr.menuTitleBarTextColor;
    public static final int menuTitleBarMenuTextColor = R.attr.menuTitleBarMenuTextColor;
    public static final int menuTitleBarMenuShortTextColor = R.attr.menuTitleBarMenuShortTextColor;
    public static final int menuTitleBar = R.attr.menuTitleBar;
    public static final int menu_margin = R.attr.menu_margin;
    public static final int menu_marginTop = R.attr.menu_marginTop;
    public static final int menuTitleIcon = R.attr.menuTitleIcon;
    public static final int menu_background = R.attr.menu_background;
    /**
     * The clearText family is also spread out: clearText sits near the top, clearTextPadding here,
     * and clearTextVisible further down.
     */
    public static final int clearTextPadding = R.attr.clearTextPadding;
    public static final int visible = R.attr.visible;
    public static final int autoCheck = R.attr.autoCheck;
    public static final int enabled = R.attr.enabled;
    public static final int naviDialogBackground = R.attr.naviDialogBackground;
    public static final int naviDialogFrameBackground = R.attr.naviDialogFrameBackground;
    public static final int controller = R.attr.controller;
    public static final int wrapOnly = R.attr.wrapOnly;
    public static final int layout_weight = R.attr.layout_weight;
    public static final int maxTextSize = R.attr.maxTextSize;
    public static final int minTextSize = R.attr.minTextSize;
    public static final int clearTextVisible = R.attr.clearTextVisible;
    public static final int isInner = R.attr.isInner;
    public static final int fitMode = R.attr.fitMode;
    public static final int fitTextStyle = R.attr.fitTextStyle;
    public static final int fitTextPanelStyle = R.attr.fitTextPanelStyle;
    public static final int textFactor = R.attr.textFactor;
    public static final int fadeColor = R.attr.fadeColor;
    public static final int textPadding = R.attr.textPadding;
    /**
     * Text padding follows the pattern of a general textPadding field plus one field per edge,
     * without start or end variants.
     */
    public static final int textPaddingLeft = R.attr.textPaddingLeft;
    public static final int textPaddingTop = R.attr.textPaddingTop;
    public static final int textPaddingRight = R.attr.textPaddingRight;
    public static final int textPaddingBottom = R.attr.textPaddingBottom;
    public static final int valuePreferenceStyle = R.attr.valuePreferenceStyle;
    public static final int valueFill = R.attr.valueFill;
    public static final int valueBar = R.attr.valueBar;
    public static final int slidepositionDesign = R.attr.slidepositionDesign;
    public static final int slideposition = R.attr.slideposition;
    public static final int scrollEdgeStyle = R.attr.scrollEdgeStyle;
    public static final int marketLinkStyle = R.attr.marketLinkStyle;
    /**
     * From buttonPosition to the end, the names run in alphabetical order, unlike the rest of the
     * table; nothing in the class depends on that order.
     */
    public static final int buttonPosition = R.attr.buttonPosition;
    public static final int canPersist = R.attr.canPersist;
    public static final int coordinatorLayoutStyle = R.attr.coordinatorLayoutStyle;
    public static final int details = R.attr.details;
    public static final int editTextSIPStyle = R.attr.editTextSIPStyle;
    public static final int fadingPosition = R.attr.fadingPosition;
    public static final int istBar = R.attr.istBar;
    public static final int replaceIcon = R.attr.replaceIcon;
    public static final int showExtras = R.attr.showExtras;
    public static final int showExtrasWhenEmpty = R.attr.showExtrasWhenEmpty;
    public static final int teilSpan = R.attr.teilSpan;
    public static final int titleBarDropDownContainerStyle = R.attr.titleBarDropDownContainerStyle;
}
