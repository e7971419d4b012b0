/*
 * Lays out visible TitleBarDropLine children as a grid inside a padded, optionally backgrounded
 * menu. onMeasure collects the lines, measures each at the fixed menu item height, and calls
 * distribute to choose a row count that fits the available height. It also records each row's
 * tallest line and each column's widest line. onLayout then places columns from the right edge
 * leftwards, and dispatchDraw paints the background, the children and the separators between rows
 * and columns. The lists and the layoutState totals are rebuilt on every measure, and layout and
 * draw depend on them.
 */
package com.JalnoVo.Android.Tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.JalnoVo.Android.Widget.AttrIds;
import com.JalnoVo.Android.Widget.Dimens;
import com.JalnoVo.Android.Widget.StyleableAttributes;

import java.util.ArrayList;

public class TitleBarDropDownContainer extends ViewGroup
{
	/**
	 * Per-column widest line and per-row tallest line, both rebuilt by distribute. Line i sits in
	 * column i / rows and row i % rows.
	 */
	private ArrayList< ColumnInfo > columns = new ArrayList<>();
	private ArrayList< RowInfo > rows = new ArrayList<>();
	private ArrayList< TitleBarDropLine > lines = new ArrayList<>();

	private class RowInfo
	{
		int height;

		public void addLine(TitleBarDropLine Line)
		{
			height = Math.max(height, Line.getMeasuredHeight());
		}
	}

	private class ColumnInfo
	{
		int width;
		boolean hasIcon;

		public void addLine(TitleBarDropLine Line)
		{
			width = Math.max(width, Line.getMeasuredWidth());
			hasIcon |= Line.hasIconSpace();
		}
	}

	private MeasureSpecs widthMeasure = new MeasureSpecs();
	private MeasureSpecs heightMeasure = new MeasureSpecs();
	/**
	 * Holds the grid's total content width and height. onMeasure adds separator sizes to it, and
	 * onLayout and dispatchDraw read it.
	 */
	private ParamSizes layoutState = new ParamSizes(1, 2);

	private Rect dividerBounds=new Rect();
	private Rect backgroundBounds = new Rect();
	private Rect menuPadding = new Rect();

	private int rowSeparatorHeight;
	private int columnSeparatorWidth;

	private Drawable rowSeparator;
	private Drawable columnSeparator;
	private Drawable background;
	private Rect backgroundPadding = new Rect();

	public TitleBarDropDownContainer(Context Ctx, AttributeSet Attrs, int defStyle)
	{
		super(Ctx, Attrs, defStyle);
		// menu_margin sets the left, right and bottom insets, and menu_marginTop sets the top one.
		TypedArray ta=Ctx.obtainStyledAttributes(Attrs, StyleableAttributes.TitleBarDropDownContainer, AttrIds.titleBarDropDownContainerStyle, defStyle);
		rowSeparator=ta.getDrawable(StyleableAttributes.TitleBarDropDownContainer_separatorZeilen);
		columnSeparator=ta.getDrawable(StyleableAttributes.TitleBarDropDownContainer_separatorSpalten);

		background=ta.getDrawable(StyleableAttributes.TitleBarDropDownContainer_menu_background);
		menuPadding.left=ta.getDimensionPixelOffset(StyleableAttributes.TitleBarDropDownContainer_menu_margin, 0);
		menuPadding.top=ta.getDimensionPixelOffset(StyleableAttributes.TitleBarDropDownContainer_menu_marginTop, 0);

		ta.recycle();
		menuPadding.right = menuPadding.left;
		menuPadding.bottom = menuPadding.left;

		// A separator drawable with no minimum height still takes one pixel.
		if(rowSeparator != null) rowSeparatorHeight = Math.max(1, rowSeparator.getMinimumHeight());
		// Column separator width is taken from the drawable's minimum width, with at least one
		// pixel.
		if(columnSeparator != null) columnSeparatorWidth = Math.max(1, columnSeparator.getMinimumWidth());
		if(background != null)
		{
			// The background's own padding is added to the margins, so lines sit inside the
			// background's content area.
			background.getPadding(backgroundPadding);
			backgroundBounds.top = backgroundPadding.top;
			backgroundBounds.right = backgroundPadding.right;
			menuPadding.left += backgroundPadding.left;
			menuPadding.top += backgroundPadding.top;
			menuPadding.right += backgroundPadding.right;
			menuPadding.bottom += backgroundPadding.bottom;
		}
		// Every line is measured at exactly this item height, so all rows start equally tall
		// before distribute compares them.
		heightMeasure.heightSpec.setRawSpec(MeasureSpec.EXACTLY, getResources().getDimensionPixelSize(Dimens.menuTitleBarMenuItemHeight));
	}

	public TitleBarDropDownContainer(Context Ctx, AttributeSet Attrs)
	{
		this(Ctx, Attrs, 0);
	}

	public TitleBarDropDownContainer(Context Ctx)
	{
		this(Ctx, null, 0);
	}

	@Override protected void dispatchDraw(Canvas Canvas)
	{
		// With no columns, for example when no child is a visible TitleBarDropLine, nothing is
		// drawn, not even the background.
		if(columns.size() < 1) return;
		if(background != null) background.draw(Canvas);
		super.dispatchDraw(Canvas);

		int i;
		// A row separator goes below every row except the last and spans the grid's total width,
		// measured leftwards from the padded right edge.
		if(rows.size() > 1 && rowSeparator != null)
		{
			dividerBounds.right = getWidth() - menuPadding.right;
			dividerBounds.left = dividerBounds.right - layoutState.widthParam.size;
			dividerBounds.top = menuPadding.top;
			for(i = 0; i < rows.size() - 1; i++)
			{
				dividerBounds.top += rows.get(i).height;
				dividerBounds.bottom = dividerBounds.top + rowSeparatorHeight;
				rowSeparator.setBounds(dividerBounds);
				rowSeparator.draw(Canvas);
				dividerBounds.top += rowSeparatorHeight;
			}
		}
		if(columns.size() > 1 && columnSeparator != null)
		{
			dividerBounds.top = menuPadding.top;
			dividerBounds.bottom = dividerBounds.top + layoutState.heightParam.size;
			// Starts at the padded right edge so subtracting the first column width leaves the
			// separator just left of that column.
			dividerBounds.right = getWidth() - menuPadding.right;

			for(i = 0; i < columns.size() - 1; i++)
			{
				dividerBounds.right -= columns.get(i).width;
				dividerBounds.left = dividerBounds.right - columnSeparatorWidth;
				columnSeparator.setBounds(dividerBounds);
				columnSeparator.draw(Canvas);
				dividerBounds.right -= columnSeparatorWidth;
			}
		}
	}

	@Override protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		if(columns.size() < 1) return;
		int y = menuPadding.top;
		// right becomes the padded right edge in the view's own coordinates, and the grid grows
		// leftwards from it.
		right = right - left - menuPadding.right;

		// The background wraps the grid's total size plus the background's padding on each side.
		backgroundBounds.right = right + backgroundPadding.right;
		backgroundBounds.top = y - backgroundPadding.top;
		backgroundBounds.bottom = y + layoutState.heightParam.size + backgroundPadding.bottom;
		backgroundBounds.left = right - layoutState.widthParam.size - backgroundPadding.left;

		// Moving left one separator past the edge lets the first column's right come out exactly
		// at the padded edge. For example, with width 300, right padding 10, column widths 100 and
		// separator 2, the columns span 190–290 and 88–188.
		left = right + columnSeparatorWidth;
		int dui = 0;
		int rc = rows.size();

		// columns are filled from right to left, each top to bottom
		for(TitleBarDropLine line : lines)
		{
			// Despite its name, this index is the row. A value of 0 starts a new column further
			// left.
			int colIndex = dui % rc;
			if(colIndex == 0)
			{
				y = menuPadding.top;
				right = left - columnSeparatorWidth;
				int width = right - columns.get(dui / rc).width;
				left = width;
			}
			TitleBarDropLine dlLine = line;
			bottom = y + rows.get(colIndex).height;
			dlLine.layout(left, y, right, bottom);
			y = bottom + rowSeparatorHeight;
			dui++;
		}
		if(background != null) background.setBounds(backgroundBounds);
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// All grid state is rebuilt from scratch, so hidden or removed children drop out on the
		// next measure.
		lines.clear();
		columns.clear();
		rows.clear();

		int count;
		int i;
		widthMeasure.setSpecs(widthMeasureSpec, heightMeasureSpec);

		setMeasuredDimension(widthMeasure.widthSpec.getSize(), widthMeasure.heightSpec.getSize());
		heightMeasure.widthSpec.value = widthMeasure.widthSpec.value;
		heightMeasure.widthSpec.setSizeIfMode(MeasureSpec.EXACTLY, MeasureSpec.AT_MOST);

		widthMeasure.deflate(menuPadding);
        layoutState.reset();

		// count is the available height, or -1 when the height is unspecified, in which case no
		// line counts as fitting and newVisible stays 0.
		count = -1;
		if(widthMeasure.heightSpec.getMode() != MeasureSpec.UNSPECIFIED)
		{
			count = widthMeasure.heightSpec.getSize();
		}

		int newVisible = 0;
		int childCount = getChildCount();
		for(i = 0; i < childCount; i++)
		{
			View child = getChildAt(i);
			// Only visible TitleBarDropLine children join the grid; other children are skipped
			// here and never laid out by this container.
			if(child.getVisibility() != VISIBLE || !(child instanceof TitleBarDropLine)) continue;
			TitleBarDropLine mi = (TitleBarDropLine) child;
			mi.setShowIcon(true);
			lines.add(mi);
            heightMeasure.measureView(mi);
			layoutState.setFromView(mi);
			if(layoutState.heightParam.size <= count) newVisible++;
		}

		// newVisible is the first guess at the row count. If it is 0, or distribute gets no lines,
		// the fallback below gives one row per line and a single column.
		if(newVisible > 0) distribute(newVisible, true, count);
		if(columns.size() < 1)
		{
			distribute(lines.size(), false, count);
		}

		if(rows.size() > 1)
		{
			// Separator heights are added only after distribute, so its own height check ignores
			// the separators between rows.
			layoutState.heightParam.size += rowSeparatorHeight * (rows.size() - 1);
		}

		if(columns.size() < 2) return;

		// With two or more columns, all columns get one common width: the largest row height or
		// column width.
		int mins = 0;
		for(i = 0; i < rows.size(); i++)
		{
			mins = Math.max(mins, rows.get(i).height);
		}

		int did = columns.size();
		for(i = 0; i < did; i++)
		{
			mins = Math.max(mins, columns.get(i).width);
		}

		count = columnSeparatorWidth * (did - 1);
		i = widthMeasure.widthSpec.getSize() - (mins * did + count);
		if(i < 0)
		{
			// If the columns overflow the available width, the shortfall is spread over them. For
			// example, with width 300, 3 columns of 120 and separator 2, i is 300 − 364 = −64,
			// mins changes by (−64 − 4) / 3 = −22 to 98, and the total becomes 298.
			mins += (i - (did + 1)) / did;
		}

		for(i = 0; i < did; i++)
		{
			columns.get(i).width = mins;
		}
		i = mins * did;
		layoutState.widthParam.size = count + i;
	}

	/**
	 * Rounds up for positive numbers, for example 7 / 3 gives 2 with remainder 1, so 3.
	 */
	private int ceilDiv(int number, int divider)
	{
		int ergebnis = number / divider;
		if(number % divider > 0) ergebnis++;
		return ergebnis;
	}

	/**
	 * items is the requested row count, and the column count follows from it. With expand, the row
	 * count is lowered recursively until the rows fit maxHeight, stopping at one row.
	 */
	private void distribute(int items, boolean expand, int maxHeight)
	{
		if(items < 1) return;
		int gesamt = lines.size();
		rows.clear();
		// uh is the column count. For example, 7 lines in 6 rows need 2 columns, and the loop
		// below drops rows while 5 and 4 rows still need only 2, stopping at 4 because 3 rows
		// would need 3 columns.
		int uh = ceilDiv(gesamt, items);

		// fewest rows that still need no more columns
		while(uh >= 2 && items >= 2 && ceilDiv(gesamt, items - 1) <= uh) items--;

		rows.clear();
		columns.clear();

        int i;

        for(i = 0; i < uh; i++) columns.add(new ColumnInfo());
		for(i = 0; i < items; i++) rows.add(new RowInfo());

		i = 0;

        for(TitleBarDropLine line : lines)
		{
			columns.get(i / items).addLine(line);
			rows.get(i % items).addLine(line);
			i++;
		}

		// Row heights, the view's own top and bottom padding and the separators are summed and
		// compared to maxHeight. Fewer rows can mean more columns.
		if(expand && items > 1 && maxHeight > 0)
		{
			i = 0;
			for(int o = 0; o < items; o++) i += rows.get(o).height;
			i += getPaddingTop() + getPaddingBottom();
			i += rowSeparatorHeight * (items - 1);

			if(maxHeight < i)
			{
				distribute(items - 1, expand, maxHeight);
				return;
			}
		}

		int totalWidth = 0;
		for(int o = 0; o < uh; o++) totalWidth += columns.get(o).width;
		i = 0;
		for(int o = 0; o < items; o++) i += rows.get(o).height;
		// Hands the grid's column-width sum and row-height sum to layoutState, which onMeasure
		// then adjusts.
		layoutState.setValues(totalWidth, i);
	}

}
