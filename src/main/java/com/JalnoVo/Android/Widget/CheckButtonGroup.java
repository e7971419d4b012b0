package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import app.data.WeakRefList;
import java.util.Iterator;

/**
 * Keeps track of the CheckButtons within it and keeps checked radio buttons exclusive.
 */
public class CheckButtonGroup extends FrameLayout {

	/**
	 * Members are held weakly; iteration may yield null for collected buttons, which every loop
	 * skips.
	 */
	private WeakRefList<CheckButton> buttons = new WeakRefList<CheckButton>();
	private boolean updating;

	/**
	 * Assigns the button to this group unless it is already a member.
	 */
	public void attachButton(CheckButton button) {
		if (button == null)
			return;
		if (!buttons.contains(button))
			button.setGroup(this);
	}

	public CheckButtonGroup(Context context) {
		super(context);
	}

	public CheckButtonGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckButtonGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	void registerButton(CheckButton button) {
		if (button == null)
			return; // illegal argument
		if (buttons.contains(button))
			return; // already registered
		// The first registered checked radio wins; a later checked radio is unchecked on
		// registration.
		if (button.isRadio() && button.isChecked() && getCheckedRadio() != null)
			// another radio is already checked
			button.setChecked(false);

		// add in order of registration
		buttons.add(button);
	}

	/**
	 * Ensure checked flags are unique to this group.
	 */
	public void onButtonStateChanged(CheckButton button) {
		if (button == null)
			return; // illegal argument
		// Called on a checked radio, this clears the others; other state changes leave the group
		// as it is.
		if (button.isRadio() && button.isChecked())
			uncheckOthers(button);
	}

	void unregisterButton(CheckButton button) {
		if (button == null)
			return; // illegal argument
		buttons.remove(button);
	}

	/**
	 * Uncheck all others from the given origin.
	 * 
	 * @param origin
	 *            The button to keep checked state
	 */
	public void uncheckOthers(CheckButton origin) {
		// The flag stops re-entry when unchecking a member triggers listeners or further group
		// calls.
		if (updating)
			return;
		updating = true;
		Iterator<CheckButton> it = buttons.iterator();
		while (it.hasNext()) {
			CheckButton v = it.next();
			if (v == null || v == origin)
				continue;
			v.setChecked(false);
		}
		updating = false;
	}

	/**
	 * 
	 * @return first group member that is both checked and radio. Otherwise null.
	 */
	public CheckButton getCheckedRadio() {
		for (CheckButton button : buttons)
			if (button != null && button.isChecked() && button.isRadio())
				return button;
		// nothing
		return null;
	}

	/**
	 * Sets all members alike, even radios, so checking everything can leave several radios
	 * checked.
	 */
	public void setChecked(boolean checked) {
		if (updating)
			return;
		updating = true;
		Iterator<CheckButton> it = buttons.iterator();
		while (it.hasNext()) {
			CheckButton v = it.next();
			if (v == null)
				continue;
			v.setChecked(checked);
		}
		updating = false;
	}
}
