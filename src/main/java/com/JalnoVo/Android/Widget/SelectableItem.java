package com.JalnoVo.Android.Widget;

/**
 * A list item that brings its state up to date before LazyListView measures it.
 */
public interface SelectableItem {

	void beforeMeasure();
}
