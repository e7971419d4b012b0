/*
 * Renders one drop-down menu entry from four children: a label, an icon, a sub-menu indicator and
 * a shortcut-letter label. onFinishInflate finds those children and wires one click handler to the
 * label, the icon and the row itself. setItem fills them from a TitleMenuItem and chooses between
 * the icon and the shortcut letter. onMeasure and onLayout place the indicator at the right, the
 * label at the bottom, and the icon or letter centred above the label. The height is always the
 * fixed item height, and the width follows from the contents.
 */
package com.JalnoVo.Android.Tools;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.JalnoVo.Android.Widget.Dimens;
import com.JalnoVo.Android.Widget.IdRes;
import com.JalnoVo.Android.Widget.ImageFitView;
import util.core.AppLog;

public class TitleBarDropLine extends ViewGroup
{
	private TextView label;
	private ImageFitView iconView;
	private ImageFitView subView;
	private TextView shortcutLabel;
	/**
	 * showIcon reserves the icon area at all; hasIcon chooses the icon over the shortcut letter
	 * within it.
	 */
	private boolean showIcon = true;
	private boolean hasIcon = false;
	private int minHeight = 1;
	private Rect paddingRect = new Rect();
	private MeasureSpecs measureHelper = new MeasureSpecs();
	private Rect childMargins = new Rect();
	private TitleMenuItem item;
	/**
	 * When these are null, a click skips dismissing a dialog and the activity's handling.
	 */
	DialogActivity activity;
	Dialog dialog;

	public TitleBarDropLine(Context Ctx, AttributeSet Att, int defStyle)
	{
		super(Ctx, Att, defStyle);
	}

	public TitleBarDropLine(Context Ctx, AttributeSet Att)
	{
		this(Ctx, Att, 0);
	}

	public TitleBarDropLine(Context Context)
	{
		this(Context, null, 0);
	}

	/**
	 * In the layout editor, children not found by id are taken by position: icon, sub-menu
	 * indicator, label, shortcut.
	 */
	private void getNextBest()
	{
		if(iconView == null) iconView = (ImageFitView) getChildAt(0);
		if(label == null) label = (TextView) getChildAt(2);
		if(subView == null) subView = (ImageFitView) getChildAt(1);
		if(shortcutLabel == null) shortcutLabel = (TextView) getChildAt(3);
	}

	/**
	 * Padding comes from the background drawable's padding, not from the view's own padding, and
	 * is empty without a background.
	 */
	private void getPadding()
	{
		Drawable tempDrawable = super.getBackground();
		if(tempDrawable == null) paddingRect.setEmpty();
		else tempDrawable.getPadding(paddingRect);
	}

	/**
	 * Prefers the alphabetic shortcut, then the numeric one, then the title's first character. '?'
	 * stands in for a missing item or an empty title.
	 */
	private char getShortCut()
	{
		if(item == null) return '?';
		char tempChar = item.getAlphabeticShortcut();
		if(tempChar != '\0') return tempChar;

		tempChar = item.getNumericShortcut();
		if(tempChar != '\0') return tempChar;

		CharSequence tempCharSequence = item.getTitle();
		if(tempCharSequence.length() < 1) return '?';

		return tempCharSequence.charAt(0);
	}

	/**
	 * Children get margin layout params so measure and layout can use their margins.
	 */
	@Override protected ViewGroup.LayoutParams generateDefaultLayoutParams()
	{
		return new MarginLayoutParams(super.generateDefaultLayoutParams());
	}

	@Override protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
	{
		return p instanceof MarginLayoutParams ? p : new MarginLayoutParams(p);
	}

	public ImageFitView getIconView()
	{
		return iconView;
	}

	public TextView getLabel()
	{
		return label;
	}

	public ImageFitView getSubView()
	{
		return subView;
	}

	@Override protected void onFinishInflate()
	{
		super.onFinishInflate();
		label = (TextView) findChildById(IdRes.tbl_label);
		iconView = (ImageFitView) findChildById(IdRes.tbl_icon);
		subView = (ImageFitView) findChildById(IdRes.tbl_sub);
		shortcutLabel = (TextView) findChildById(IdRes.tbl_short);
		if(isInEditMode()) getNextBest();

		// The icon must exist by now, since it is used here without a null check.
		iconView.setVisibility(showIcon ? View.VISIBLE : View.GONE);

		OnClickListener cl = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(item == null) AppLog.warnWithListener("dropLine", "no Item");
				if(item != null && item.isEnabled())
				{
					// The dialog is dismissed before any handling, so a sub menu or follow-up
					// screen opens without it.
					if(dialog != null) dialog.dismiss();
					// The item's own listener wins, then the activity's handler, and only if both
					// decline is the sub menu shown.
					if(item.invokeClickListener()) return;

					if(activity != null && activity.handleMenuItem(item)) return;
					// Without an activity there is no sub menu to show.
					if(activity != null) activity.showSubMenu(item.getSubMenu());
				}
			}
		};

		label.setOnClickListener(cl);
		iconView.setOnClickListener(cl);
		minHeight = getResources().getDimensionPixelSize(Dimens.menuTitleBarMenuItemHeight);
		label.setSelected(true);
		setOnClickListener(cl);
	}

	@Override protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		int origLeft = left;
		// right and bottom become the content width and height inside the background padding,
		// clamped to zero for the height.
		right = right - left - paddingRect.left - paddingRect.right;
		bottom = Math.max(0, bottom - top - paddingRect.top - paddingRect.bottom);
		left = paddingRect.left;
		int myRight = Math.max(0, right) + left;
		// When the view starts left of its parent's origin, the content shifts right by that
		// amount.
		if(origLeft < 0) left -= origLeft;
		int childHeight, childWidth, childTop;

		// The sub-menu indicator sits at the right edge, offset by its top margin and using its
		// measured width. myRight then shrinks to its left edge so the label stops there.
		if(subView.getVisibility() != View.GONE)
		{
			childHeight = subView.getMeasuredWidth();
			MeasureSpecs.getMargins(subView, childMargins);
			childWidth = myRight - childMargins.right;
			childTop = paddingRect.top + childMargins.top;
			subView.layout(childWidth - childHeight, childTop, childWidth, childTop + subView.getMeasuredHeight());
			myRight = childWidth - childHeight;
		}

		childHeight = label.getMeasuredHeight();
		childWidth = label.getMeasuredWidth();
		MeasureSpecs.getMargins(label, childMargins);
		childTop = bottom - childMargins.bottom;
		int afterLeft = left + childMargins.left;
		int afterRight = myRight - childMargins.right;

		right = afterRight - afterLeft;
		// The label is centred only when narrower than the free span; its right edge always
		// reaches afterRight.
		int labelLeft = (afterLeft + (afterRight - afterLeft - Math.min(childWidth, right)) / 2);
		label.layout(labelLeft, childTop - childHeight, afterRight, childTop);

		if(showIcon)
		{
			// The icon area runs from the top padding down to the label's top margin. The icon or
			// letter is centred both ways inside it.
			int iconTop = childTop - childHeight - childMargins.top;
			childTop = paddingRect.top;
			left = myRight - left;
			View iv = hasIcon ? iconView : shortcutLabel;
            MeasureSpecs.getMargins(iv, childMargins);
            myRight = iconTop - childMargins.bottom;
            iconTop = childTop + childMargins.top;
            bottom = iv.getMeasuredHeight();
            right = iv.getMeasuredWidth();
			// left now holds the span width, so this is the horizontal offset that centres the
			// view in it.
			childWidth = (left - right) / 2;
            childTop = (myRight + iconTop - bottom) / 2;
            iv.layout(childWidth, childTop, right + childWidth, bottom + childTop);
		}
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		getPadding();

		measureHelper.setSpecs(widthMeasureSpec, heightMeasureSpec);
		measureHelper.deflate(paddingRect);
		int childHeight = measureHelper.heightSpec.getSize();
		int childWidth = 0;
		if(subView.getVisibility() != GONE)
		{
			MeasureSpecs.getMargins(subView, childMargins);
			int subHei = childHeight - childMargins.top - childMargins.bottom;
			// The indicator gets the full inner height minus its margins, and at most that height
			// as width.
			int meSpec = MeasureSpec.makeMeasureSpec(subHei, MeasureSpec.EXACTLY);
			int slSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.AT_MOST);
			subView.measure(slSpec, meSpec);
			childWidth += subView.getMeasuredWidth() + childMargins.right;
		}

		MeasureSpecs.getMargins(label, childMargins);
		// The label's width is what remains after the indicator and the label's margins.
		measureHelper.widthSpec.addSize(-childWidth - childMargins.left - childMargins.right);
		measureHelper.heightSpec.setMode(MeasureSpec.AT_MOST);

		measureHelper.measureView(label);
		// The label's width plus margins and one extra pixel is the starting width, which the icon
		// or letter can only widen.
		int slMax = childMargins.left + childMargins.right + (label.getMeasuredWidth() + 1);
		int slmMax = label.getMeasuredHeight() + childMargins.top + childMargins.bottom;

		if(showIcon)
		{
			if(hasIcon)
			{
				MeasureSpecs.getMargins(iconView, childMargins);
				childHeight -= childMargins.top + childMargins.bottom;
				// The icon gets the height left above the label, and its width may reach twice
				// that.
				int restHeight = childHeight - slmMax;
				int meSpec = MeasureSpec.makeMeasureSpec(restHeight, MeasureSpec.EXACTLY);
				int slSpec = MeasureSpec.makeMeasureSpec(restHeight * 2, MeasureSpec.AT_MOST);
				iconView.measure(slSpec, meSpec);
				slMax = Math.max(slMax, iconView.getMeasuredWidth() + childMargins.left + childMargins.right);
			}
			else
			{
				MeasureSpecs.getMargins(shortcutLabel, childMargins);
				int meSpec = MeasureSpec.makeMeasureSpec(childHeight - childMargins.top - childMargins.bottom - slmMax, MeasureSpec.AT_MOST);
				int slSpec = MeasureSpec.makeMeasureSpec(slMax, MeasureSpec.AT_MOST);
				shortcutLabel.measure(slSpec, meSpec);
				slMax = Math.max(slMax, shortcutLabel.getMeasuredWidth() + childMargins.left + childMargins.right);
			}
		}
		// The measured height is always the fixed item height, whatever the children asked for.
		setMeasuredDimension(slMax + childWidth + paddingRect.left + paddingRect.right, minHeight);
	}

	void setItem(TitleMenuItem Value)
	{
		item = Value;
		if(item == null) return;
		CharSequence mi = item.getTitle();
		label.setText(mi);
		Drawable ico = item.getIcon();
		// An item with an icon shows the icon; otherwise the shortcut letter is shown in its
		// place.
		hasIcon = ico != null;
		iconView.setImageDrawable(ico);
		boolean mt = item.isEnabled();
		boolean ch = item.isChecked();
		label.setEnabled(mt);

		// The indicator is shown only for items with a sub menu, which also narrows the label.
		subView.setVisibility(item.hasSubMenu() ? View.VISIBLE : View.GONE);
		if(hasIcon)
		{
			shortcutLabel.setVisibility(GONE);
			iconView.setEnabled(mt);
			iconView.setChecked(ch);
		}
		else
		{
			shortcutLabel.setVisibility(VISIBLE);
			char shor = getShortCut();
			shortcutLabel.setText(new String(new char[]{shor}));
			shortcutLabel.setEnabled(mt);
		}
	}

	public void setShowIcon(boolean Value)
	{
		// Repeating the same value skips the layout pass.
		if(showIcon == Value) return;
		showIcon = Value;
		iconView.setVisibility(showIcon ? View.VISIBLE : GONE);
		requestLayout();
	}

	@Override public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs)
	{
		return new MarginLayoutParams(getContext(), attrs);
	}

	boolean hasIconSpace()
	{
		// True only for an item with an icon resource; the container uses this for its column
		// records.
		return item != null && item.hasIconResId();
	}

	/**
	 * Direct children are checked first; only then does the search fall back to findViewById,
	 * which also covers deeper descendants.
	 */
	private View findChildById(int Id)
	{
		int childs = getChildCount();
		for(int i = 0; i < childs; i++)
		{
			View child = getChildAt(i);
			if(child.getId() == Id) return child;
		}
		return findViewById(Id);
	}
}
