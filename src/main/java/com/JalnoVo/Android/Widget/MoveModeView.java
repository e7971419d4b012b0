package com.JalnoVo.Android.Widget;

/**
 * A list item view that shows whether its list is in move mode (for example a drag handle).
 */
public interface MoveModeView {

	void setMoveMode(boolean moveMode);
}
