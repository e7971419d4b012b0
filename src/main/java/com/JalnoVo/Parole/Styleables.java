package com.JalnoVo.Parole;

import com.JalnoVo.Video.R;

/**
 * Attribute id arrays of the app's custom views, read with obtainStyledAttributes. The views read
 * the TypedArray by position, so each array lists its ids in that order; the attributes of one
 * array are declared together in res/values/attrs_tree.xml in the same order, which makes their
 * ids ascend as obtainStyledAttributes requires.
 */
public final class Styleables {

	private Styleables() {
	}

	/** 0 favourite star inset, 1 minimum font size of the row. */
	public static final int[] KnotenZeileEasy = { R.attr.easyFavoriteInset, R.attr.easyMinFontSize };

	/** 0 text size, 1 width the fractions refer to, 2 icon offset, 3 icon margin, 4 line offset, 5 trailing space. */
	public static final int[] KnotenInfoZeile = { R.attr.infoZeileTextSize, R.attr.infoZeileWidth,
			R.attr.infoZeileIconOffset, R.attr.infoZeileIconMargin, R.attr.infoZeileLineOffset,
			R.attr.infoZeileTrailing };

	/** 0 the layout the bar inflates. */
	public static final int[] MainBar = { R.attr.mainBarLayout };

	/** 0 the background of a gallery cell (the platform's galleryItemBackground). */
	public static final int[] IconGallery = { android.R.attr.galleryItemBackground };

	/** 0 whether the HTML body is offered, 1 the layout of the fields. */
	public static final int[] KnotenFelderView = { R.attr.felderHtmlFeature, R.attr.felderLayout };

	/** 0 the colour of a file's name. */
	public static final int[] ParoleFileLine = { R.attr.fileLineNameColor };

	/** 0 the view whose visibility follows the plugin, 1 the info text, 2 the plugin's package. */
	public static final int[] InstallTrustPlugin = { R.attr.trustAnchorView, R.attr.trustInfoText,
			R.attr.trustPluginPackage };

	/** 0 whether the icons overlap, 1 the inset of each icon. */
	public static final int[] IdentityIcons = { R.attr.identityOverlap, R.attr.identityInset };
}
