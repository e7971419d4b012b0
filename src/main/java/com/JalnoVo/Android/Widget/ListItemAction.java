package com.JalnoVo.Android.Widget;

/**
 * An item view of a LazyListView or LazyItemsView that reacts to the list: it is told when it
 * becomes the selected item, when it is tapped, and when its data should be shown again.
 */
public interface ListItemAction {

	/** Shows the bound data again. */
	void refresh();

	/** The list made this view its selected item, or took the selection away. */
	void setListSelected(boolean selected);

	/** The item was tapped. */
	void onTap();
}
