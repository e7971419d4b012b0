package app.ui;

import android.widget.TextView;

/**
 * Small helpers for views.
 */
public final class ViewUtil {

	private ViewUtil() {
	}

	/**
	 * Makes a text field read-only (or editable again): a read-only field shows no cursor and
	 * takes no focus from a touch, so a tap reaches its click listener instead of opening the
	 * keyboard.
	 */
	public static void setReadOnly(TextView view, boolean readOnly) {
		view.setCursorVisible(!readOnly);
		view.setFocusable(!readOnly);
		view.setFocusableInTouchMode(!readOnly);
		view.setLongClickable(!readOnly);
	}
}
