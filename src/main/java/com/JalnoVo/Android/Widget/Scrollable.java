package com.JalnoVo.Android.Widget;

/**
 * An item view of a list that scrolls its content along with the list's secondary scroll
 * position, as SelfScrollableContainer does.
 */
public interface Scrollable {

	/** The item's own copy of the scroll position. */
	ScrollPosition getScroll();

	/** The list marked the item as lazily selected, or took the mark away. */
	void setLazySelected(boolean selected);

	/**
	 * The list's scroll position changed.
	 *
	 * @param source the list's scroll position
	 * @param directlyEffectsContentView whether the change moves the content view itself
	 * @param mode 0 at rest (the whole state is taken over), 1 while scrolling (the position only)
	 */
	void onScrollChanged(ScrollPosition source, boolean directlyEffectsContentView, int mode);
}
