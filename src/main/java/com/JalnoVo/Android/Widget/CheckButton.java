/*
 * Button that carries a checked state, exposed to drawables as android's state_checked, and draws
 * an extra button drawable placed by a packed position value. Clicks toggle the state when
 * auto-check is on. setChecked refreshes the drawable state and notifies one listener; for a
 * checked radio it then asks the nearest ancestor CheckButtonGroup to uncheck the group's other
 * members. The group is found lazily by walking up the parents from measure, setChecked or
 * getGroup. The compound padding getters keep the text clear of the drawable on its aligned sides,
 * onMeasure grows the view for centered axes, and onDraw places the drawable inside the padding.
 */
package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.ViewDebug;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.Checkable;

/**
 * Button with a checked state and an optional button drawable. It can act as a radio button
 * within a {@link CheckButtonGroup}.
 */
public class CheckButton extends Button implements Checkable {

	/**
	 * Single listener slot; setting a new one replaces the old.
	 */
	public static interface OnCheckedChangeListener {

		void onCheckedChanged(CheckButton button, boolean checked);
	}

	/**
	 * Appended to the inherited drawable state whenever the button is checked.
	 */
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	/**
	 * Cached group; once set, findParentGroup stops searching.
	 */
	private CheckButtonGroup group;
	private Drawable buttonDrawable;
	private boolean checked;
	private boolean radio;
	private boolean autoCheck;
	private OnCheckedChangeListener checkedChangeListener;
	/**
	 * True while the listener runs, so a listener that changes the checked state again is not
	 * re-notified.
	 */
	private boolean notifying;

	/**
	 * Parent seen when a group was last found; a matching parent skips the ancestor walk. If no
	 * group is found it is not updated, so the walk repeats on each call.
	 */
	private ViewParent lastParent;

	/**
	 * The listener always receives the current checked field, not the argument.
	 */
	protected void dispatchCheckedChange(boolean op) {
		if (null == checkedChangeListener)
			return;
		if (notifying) // guard against loop
			return;

		notifying = true;
		checkedChangeListener.onCheckedChanged(this, checked);
		notifying = false;
	}

	/**
	 * Walks from the direct parent up through every ancestor and adopts the nearest
	 * CheckButtonGroup. An unattached button has a null parent, which matches the initial
	 * lastParent and returns at once.
	 */
	private void findParentGroup() {

		ViewParent v;

		if (group != null)
			return;
		if (getParent() == lastParent)
			return;

		for (v = (getParent()); v != null; v = v.getParent()) {
			if (v instanceof CheckButtonGroup) {
				setGroup((CheckButtonGroup) v);

				// don't look for view group again
				lastParent = getParent();

				break;
			}
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (null == buttonDrawable)
			return;

		int[] drawableState = getDrawableState();
		// Keeps the button drawable's look in step with the view state, including the checked
		// flag.
		buttonDrawable.setState(drawableState);
		invalidate();
	}

	/**
	 * Low two bits pick horizontal placement (1 left, 2 right, 0 or 3 centered) and bits four and
	 * five pick vertical; 0x04 and 0x40 also count as centered. Example: the default 0x22 is right
	 * and bottom aligned.
	 */
	private int buttonPosition, textPaddingLeft, textPaddingRight, textPaddingTop, textPaddingBottom;

	public int getButtonPosition() {
		return buttonPosition;
	}

	/**
	 * Text padding plus, when the drawable is bottom aligned, its height. Example: default 0x22
	 * with a 24 pixel high drawable adds 24 here; centered or absent drawables add nothing.
	 */
	public int getCompoundPaddingBottom() {
		int p;

		p = super.getCompoundPaddingBottom() + textPaddingBottom;
		if (PositionFlags.isVerticalCenter(buttonPosition) || null == buttonDrawable)
			return p;

		if (PositionFlags.isBottomAligned(buttonPosition))
			p += buttonDrawable.getIntrinsicHeight();

		return p;
	}

	/**
	 * Only a left-aligned drawable widens this side; with the default 0x22 it returns base plus
	 * text padding.
	 */
	public int getCompoundPaddingLeft() {
		int p;

		p = super.getCompoundPaddingLeft() + textPaddingLeft;
		if (PositionFlags.isHorizontalCenter(buttonPosition) || null == buttonDrawable)
			return p;

		if (PositionFlags.isLeftAligned(buttonPosition))
			p += buttonDrawable.getIntrinsicWidth();

		return p;
	}

	/**
	 * Example: default 0x22 with a 24 pixel wide drawable gives base plus text padding plus 24.
	 */
	public int getCompoundPaddingRight() {
		int p;

		p = super.getCompoundPaddingRight() + textPaddingRight;
		if (PositionFlags.isHorizontalCenter(buttonPosition) || null == buttonDrawable)
			return p;

		if (PositionFlags.isRightAligned(buttonPosition))
			p += buttonDrawable.getIntrinsicWidth();

		return p;
	}

	public int getCompoundPaddingTop() {
		int p;

		p = super.getCompoundPaddingTop() + textPaddingTop;
		if (PositionFlags.isVerticalCenter(buttonPosition) || null == buttonDrawable)
			return p;

		if (PositionFlags.isTopAligned(buttonPosition))
			p += buttonDrawable.getIntrinsicHeight();

		return p;
	}

	/**
	 * May trigger the ancestor search, so a group can be returned even if setGroup was never
	 * called.
	 */
	public CheckButtonGroup getGroup() {
		findParentGroup();
		return group;
	}

	public boolean isRadio() {
		return radio;
	}

	@ViewDebug.ExportedProperty
	public boolean isChecked() {
		return checked;
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		if (!checked)
			return super.onCreateDrawableState(extraSpace);
		// add checked flag to super's state
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		return drawableState;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (null == buttonDrawable)
			return;

		int top = 0, left = 0;
		int bh = buttonDrawable.getIntrinsicHeight();
		int bw = buttonDrawable.getIntrinsicWidth();

		// Example for 0x00: height 100, drawable 24, padding 10 and 10 gives 10 + (100 - 24 - 20)
		// / 2 = 38; for 0x20 it gives 100 - 24 - 10 = 66. Value 0x30 stretches over the inner
		// height.
		switch (PositionFlags.getVerticalGravity(buttonPosition)) {

		case 0x00:
			top = getPaddingTop() + ((getHeight() - bh - getPaddingTop() - getPaddingBottom()) / 2);
			break;

		case 0x10:
			top = getPaddingTop();
			break;

		case 0x20:
			top = getHeight() - bh - getPaddingBottom();
			break;

		case 0x30:
			top = getPaddingTop();
			bh = getHeight() - getPaddingTop() - getPaddingBottom();
			break;
		}

		// Case 0 centers the drawable within the inner width; 1 aligns left, 2 aligns right, and 3
		// stretches it over the full inner width.
		switch (PositionFlags.getHorizontalGravity(buttonPosition)) {

		case 0:

			left = getPaddingLeft() + ((getWidth() - bw - getPaddingLeft() - getPaddingRight()) / 2);
			break;

		case 1:

			left = getPaddingLeft();
			break;

		case 2:

			left = getWidth() - bw - getPaddingRight();
			break;

		case 3:

			left = getPaddingLeft();
			bw = getWidth() - getPaddingLeft() - getPaddingRight();
			break;
		}

		// Bounds are recomputed on every draw, so size and position changes need no extra
		// bookkeeping.
		buttonDrawable.setBounds(left, top, left + bw, top + bh);
		buttonDrawable.draw(canvas);
	}

	// Grow the measured size to fit the drawable when it is centered on an axis
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measuring is the usual moment the button is attached, so the group lookup runs here.
		findParentGroup();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (null == buttonDrawable)
			return;
		if (!(PositionFlags.isHorizontalCenter(buttonPosition) || PositionFlags
				.isVerticalCenter(buttonPosition)))
			return;

		// Example: a 48 by 48 drawable with 8 pixel padding on all sides needs 64 by 64; a
		// measured 40 by 30 text size is raised to 64 by 64 before resolveSize applies the spec
		// limits.
		int dw = buttonDrawable.getIntrinsicWidth() + getPaddingLeft() + getPaddingRight();
		int dh = buttonDrawable.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom();
		dw = Math.max(dw, getMeasuredWidth());
		dh = Math.max(dh, getMeasuredHeight());
		// resolve against the measure specs
		dw = resolveSize(dw, widthMeasureSpec);
		dh = resolveSize(dh, heightMeasureSpec);
		setMeasuredDimension(dw, dh);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		SavedState ss = (SavedState) state;

		super.onRestoreInstanceState(ss.getSuperState());
		// Goes through setChecked, so the listener and any group see the restored state.
		setChecked(ss.checked);
		requestLayout();
	}

	@Override
	public Parcelable onSaveInstanceState() {
		// Force our ancestor class to save its state
		setFreezesText(true);
		Parcelable superState = super.onSaveInstanceState();

		SavedState ss = new SavedState(superState);

		ss.checked = isChecked();
		return ss;
	}

	static class SavedState extends BaseSavedState {
		boolean checked;

		SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public String toString() {
			return ("CheckButton.SavedState{" + Integer.toHexString(System.identityHashCode(this)) + " checked=" + checked + "}");
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			// Written after the parent state; the parcel constructor reads it back in the same
			// order.
			out.writeValue(checked);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		private SavedState(Parcel in) {
			super(in);
			// The value was written boxed by writeValue, hence the cast on reading.
			checked = (Boolean) in.readValue(null);
		}
	}

	// resource id of the current button drawable
	private int buttonResId;

	public boolean performClick() {
		// Without auto-check, clicks only run the normal click handling. A checked radio stays
		// checked when clicked, so a group always keeps its selection.
		if ((!autoCheck) || (checked && radio))
			return super.performClick();

		toggle();
		return super.performClick();
	}

	public void setAutoCheck(boolean stt) {
		this.autoCheck = stt;
	}

	/**
	 * Convenient button drawable setter.
	 * 
	 * @param rid
	 *            The drawable resource id or 0 to unset
	 */
	public void setButtonDrawable(int rid) {

		// Zero is never short-circuited, so passing 0 always reaches the drawable setter; with a
		// null drawable that setter removes the current drawable.
		if (rid != 0 && rid == buttonResId)
			return;
		buttonResId = rid;
		setButtonDrawable(buttonResId == 0 ? null : getResources().getDrawable(buttonResId));
	}

	public void setButtonPosition(int pos) {

		if (pos == buttonPosition)
			return;
		buttonPosition = pos;
		// Position changes alter compound padding and measurement, so layout is needed, not only a
		// redraw.
		requestLayout();
		invalidate();
	}

	/**
	 * Order matters: drawable state first, then the listener, then the group, which unchecks the
	 * other members. Their own setChecked(false) calls do not reach the group again because they
	 * are not checked.
	 */
	public void setChecked(boolean state) {

		if (checked == state)
			return;
		checked = state;
		refreshDrawableState();

		// inform the listener
		dispatchCheckedChange(checked);

		// set new check state for group
		findParentGroup(); // auto select button group if none is set
		if (radio && group != null && checked)
			group.onButtonStateChanged(this);
	}

	/**
	 * Leaving the old group before joining the new one keeps the button in at most one list.
	 * Registering may uncheck this button if the new group already holds a checked radio.
	 */
	public void setGroup(CheckButtonGroup group) {
		if (this.group == group)
			return;
		if (this.group != null)
			this.group.unregisterButton(this);
		this.group = group;
		if (this.group != null)
			this.group.registerButton(this);
		// Clearing the cached parent lets a later lookup search again if the group was set to
		// null.
		lastParent = null;
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		checkedChangeListener = listener;
	}

	public void setRadio(boolean stt) {
		if (radio == stt)
			return;
		radio = stt;
	}

	/**
	 * Negative sides are clamped to zero in the caller's Rect itself. Layout is requested only
	 * when some side actually changes.
	 */
	public void setTextPadding(Rect padding) {

		if (null == padding)
			return;
		// ensure non-negative
		padding.left = Math.max(0, padding.left);
		padding.right = Math.max(0, padding.right);
		padding.top = Math.max(0, padding.top);
		padding.bottom = Math.max(0, padding.bottom);
		if (padding.left == textPaddingLeft && padding.right == textPaddingRight
				&& padding.top == textPaddingTop && padding.bottom == textPaddingBottom)
			return;
		textPaddingLeft = padding.left;
		textPaddingRight = padding.right;
		textPaddingTop = padding.top;
		textPaddingBottom = padding.bottom;
		requestLayout();
		invalidate();
	}

	public void toggle() {
		setChecked(!checked);
	}

	@Override
	protected boolean verifyDrawable(Drawable dr) {
		// Lets the button drawable invalidate and animate through this view as its callback.
		return super.verifyDrawable(dr) || (dr == buttonDrawable);
	}

	public CheckButton(Context context) {
		this(context, null);
	}

	public CheckButton(Context context, AttributeSet attrs) {
		this(context, attrs, AttrIds.checkButtonStyle);
	}

	public CheckButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Style values come from the given default style attribute; no default style resource is
		// used.
		TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttributes.CheckButton,
				defStyle, 0);
		// get default attribute
		Drawable d = null;
		try { // may throw
			d = a.getDrawable(StyleableAttributes.CheckButton_android_button);
		} catch (Exception ee) {
		}
		if (d != null)
			setButtonDrawable(d);
		// Runs before the radio flag is read, so at this point the group logic treats the button
		// as non-radio; during construction there is also no parent yet.
		setChecked(a.getBoolean(StyleableAttributes.CheckButton_android_checked, false));
		// Defaults to 0x22, right and bottom aligned.
		buttonPosition = a.getInt(StyleableAttributes.CheckButton_buttonPosition, 0x22);
		radio = a.getBoolean(StyleableAttributes.CheckButton_radio, false);
		autoCheck = a.getBoolean(StyleableAttributes.CheckButton_autoCheck, false);
		textPaddingLeft = a
				.getDimensionPixelSize(StyleableAttributes.CheckButton_textPaddingLeft, 0);
		textPaddingRight = a.getDimensionPixelSize(
				StyleableAttributes.CheckButton_textPaddingRight, 0);
		textPaddingTop = a.getDimensionPixelSize(StyleableAttributes.CheckButton_textPaddingTop,
				0);
		textPaddingBottom = a.getDimensionPixelSize(
				StyleableAttributes.CheckButton_textPaddingBottom, 0);
		a.recycle();
	}

	/**
	 * Directly set button image drawable.
	 */
	public void setButtonDrawable(Drawable d) {

		// A null argument removes the current drawable.
		if (d == buttonDrawable)
			return;
		// Detaches the old drawable so it no longer calls back into or schedules work on this
		// view.
		if (buttonDrawable != null) {
			buttonDrawable.setCallback(null);
			unscheduleDrawable(buttonDrawable);
		}
		buttonDrawable = d;
		if (null != d) {

			d.setCallback(this);
			d.setState(getDrawableState());
			d.setVisible(getVisibility() == VISIBLE, false);

			buttonDrawable = d;
			buttonDrawable.setState(null);
			// Ensures the button is at least as tall as the drawable.
			setMinHeight(buttonDrawable.getIntrinsicHeight());
		}

		refreshDrawableState();
		requestLayout();
		invalidate();
	}

	public static class PositionFlags {

		public static boolean isHorizontalCenter(int gravity) {
			return ((0x04 & gravity) != 0) || isNeutralAt(gravity, 0);
		}

		public static boolean isVerticalCenter(int gravity) {
			return ((0x40 & gravity) != 0) || isNeutralAt(gravity, 4);
		}

		private static boolean isNeutralAt(int gravity, int which) {
			int a = (gravity >> which) & 0x03;
			return a != 1 && a != 2;
		}

		public static boolean isBottomAligned(int gravity) {
			return ((gravity >> 4) & 0x03) == 2;
		}

		public static boolean isLeftAligned(int gravity) {
			return ((gravity >> 0) & 0x03) == 1;
		}

		public static boolean isRightAligned(int gravity) {
			return ((gravity >> 0) & 0x03) == 2;
		}

		public static boolean isTopAligned(int gravity) {
			return ((gravity >> 4) & 0x03) == 1;
		}

		public static int getHorizontalGravity(int gravity) {
			// filter vertical aspect
			return gravity & 0x03;
		}

		public static int getVerticalGravity(int gravity) {
			// filter horizontal aspect
			return gravity & 0x30;
		}
	}
}
