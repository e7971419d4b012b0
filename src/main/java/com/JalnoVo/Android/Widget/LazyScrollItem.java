package com.JalnoVo.Android.Widget;

/**
 * An item of a lazy list that is told the list's scroll and selection: it may move its content
 * by the scroll and takes what it does not use.
 */
public interface LazyScrollItem {

	/** The list's scroll position in pixels. */
	void setScroll(int position);

	void setLazySelected(boolean selected);

	/**
	 * Moves the content by delta.
	 *
	 * @return the part of delta that the item did not take
	 */
	float applyScroll(float delta);
}
