package com.JalnoVo.Android.Widget;

/**
 * A list item that scrolls its own content along the list's secondary axis (LazyListView hands
 * it the secondary offset and asks it where to scroll to show its selection).
 */
public interface SeekableReader {

	void setScroll(int offset);

	void setLazySelected(boolean selected);

	/** The secondary offset that shows this item's current point within a view of viewSize. */
	float getScrollFor(float viewSize);
}
