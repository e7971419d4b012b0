package com.JalnoVo.Android.Widget;

/**
 * A list item that handles its own drop in LazyListView's move mode, instead of being moved in
 * the list (a tree row, dragged onto another row).
 */
public interface ItemSelectable extends MoveModeView {

	/**
	 * Asked while dragging (commit false: may it drop onto target?) and once on release (commit
	 * true). placement is ItemPosition's BEFORE or AFTER.
	 */
	boolean drop(boolean commit, Object target, int placement);

	/** The scroll that move mode drives along the secondary axis (the row's drag helper), or null. */
	ScrollPosition getMoveScroll();
}
