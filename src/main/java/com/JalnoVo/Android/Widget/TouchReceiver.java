package com.JalnoVo.Android.Widget;

import android.view.MotionEvent;

/**
 * A list item that gets LazyListView's touch events in its own coordinates.
 */
public interface TouchReceiver {

	void receiveTouch(MotionEvent event);
}
