package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import com.JalnoVo.Android.Tools.Axis;
import com.JalnoVo.Android.Tools.Margins;
import com.JalnoVo.Android.Tools.MeasureSpecs;
import com.JalnoVo.Android.Tools.ParamSizes;

/// <summary>
/// Panel which places children one after another and wraps to next row or column
/// if space is not available.
/// </summary>
/// <remarks>
/// Items can control the wrapping using attribute <c>wrap_rule</c>.
/// </remarks>
public class WrapPanel extends ViewGroup {

	public WrapPanel(Context context) {
		this(context, null);
	}

	public WrapPanel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WrapPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Attributes are read from StyleableAttributes.WrapPanel, but the orientation index used below
		// comes from the RelativePanel table.
		TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttributes.WrapPanel,
                AttrIds.flowGridPanelStyle, defStyle);

		setOrientation(a.getInt(StyleableAttributes.RelativePanel_android_orientation, 0));

		a.recycle();
	}

	/// <summary>
	/// Remaining area for layout. Advanced after each laid out line.
	/// </summary>
	private Margins horizontalExtent;
	/// <summary>
	/// Measure specs reduced by the padding, used to measure children.
	/// </summary>
	private MeasureSpecs horizontalHelper;
	/// <summary>
	/// Copy of the original measure specs.
	/// </summary>
	private MeasureSpecs verticalHelper;
	/// <summary>
	/// View bounds. This is composed of each measured line.
	/// </summary>
	private ParamSizes mainBounds;
	/// <summary>
	/// Box for child margins.
	/// </summary>
	private Rect childMargins;
	/// <summary>
	/// Padding of this panel.
	/// </summary>
	private Rect lastMargins;
	/// <summary>
	/// Size of the line currently being measured.
	/// </summary>
	private ParamSizes crossBounds;
	/// <summary>
	/// Size of the line before the current child was added. Used when that child wraps to the next line.
	/// </summary>
	private ParamSizes lineBounds;
	/// <summary>
	/// Main flow direction of the layout.
	/// </summary>
	private Axis orientation = Axis.HORIZONTAL;
	/// <summary>
	/// Area of the line currently being laid out.
	/// </summary>
	private Margins verticalExtent;
	private Rect tmpRect;
	private Rect gravityRect;

	{
		// The initializer runs before the constructor body, so setOrientation sees HORIZONTAL here
		// and returns early when the flag maps to horizontal, keeping the bounds built below.
		orientation = Axis.HORIZONTAL;
		horizontalHelper = new MeasureSpecs();
		verticalHelper = new MeasureSpecs();
		// The argument order of mainBounds is the reverse of crossBounds; setOrientation swaps
		// both pairs together when the flow turns vertical.
		mainBounds = new ParamSizes(1, 2);
		crossBounds = new ParamSizes(2, 1);
		lineBounds = new ParamSizes(2, 1);
		horizontalExtent = new Margins();
		verticalExtent = new Margins();
		tmpRect = new Rect();
		gravityRect = new Rect();
	}

	public static int getGravity(View view) {
		if (view == null) {
			return Gravity.FILL;
		}

		ViewGroup.LayoutParams params = view.getLayoutParams();

		if (params instanceof WrapLayoutParams) {
			return ((WrapLayoutParams) params).gravity;
		}

		return Gravity.FILL;
	}

	/// <summary>
	/// Access the wrapping rule for a view.
	/// </summary>
	/// <returns>
	/// Zero when no rule is defined. 1 never wraps on overflow, 2 wraps after the view,
	/// 3 wraps before the view.
	/// </returns>
	public static int getWrapRule(View view) {
		if (view == null) {
            return 0;
        }
		ViewGroup.LayoutParams params = view.getLayoutParams();

		if (params instanceof WrapLayoutParams) {
			return ((WrapLayoutParams) params).wrapRule;
		}

		return 0;
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof WrapLayoutParams;
	}

	/// <summary>
	/// Direction used for this panels main layout flow.
	/// </summary>
	public int getOrientation() {
		return orientation.axisIndex();
	}

	/// <inheritdoc />
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		horizontalExtent.setBounds(l, t, r, b);
		// lastMargins is only filled in onMeasure, so onLayout relies on a measure pass having run
		// first.
		horizontalExtent.applyPadding(lastMargins);

		if (orientation.horizontal) {
            flowHorizontal();
        } else {
            flowVertical();
        }
	}

	/// <inheritdoc />
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		horizontalHelper.setSpecs(widthMeasureSpec, heightMeasureSpec);
		verticalHelper.copyFrom(horizontalHelper);

		// Sizes are taken only from EXACTLY and AT_MOST specs, before padding is removed, so
		// children are measured against the inner area.
		horizontalHelper.widthSpec.setSizeIfMode(MeasureSpec.EXACTLY,
                MeasureSpec.AT_MOST);
		horizontalHelper.heightSpec.setSizeIfMode(MeasureSpec.EXACTLY,
                MeasureSpec.AT_MOST);

		mainBounds.reset();
		crossBounds.reset();

		lastMargins = MeasureSpecs.getPadding(this, lastMargins);
		horizontalHelper.deflate(lastMargins);

		int streetIndex = 0;
        int wrapMapping = 0;
		View child;

		for (int i = 0, l = getChildCount(); i < l; i++) {
            if ((child = getChildAt(i)).getVisibility() == View.GONE) {
                continue;
            }
			horizontalHelper.measureView(child);

			wrapMapping = WrapPanel.getWrapRule(child);

			// Rule 3 closes the open line before this child, but only when that line already holds
			// a child, so a leading rule 3 child never produces an empty line.
			if ( (wrapMapping == 3) && (streetIndex > 0) ) {
                // End the current series of child views.
				mainBounds.mergeParams(crossBounds);
				crossBounds.reset();
				streetIndex = 0;
			}
			// Snapshot of the line before this child is added, so an overflow can merge the line
			// without it.
			lineBounds.copyParams(crossBounds);
			childMargins = MeasureSpecs.getMargins(child, childMargins);

			crossBounds.setFromViewWithMargins(child, childMargins);
			streetIndex++;

			// The first child of a line never wraps, even when it alone exceeds the available
			// size, and rule 1 children stay on the line whatever its size.
			if ( (streetIndex > 1) && (wrapMapping != 1)
					&& (orientation.horizontal ? horizontalHelper.widthSpec
							.exceeds(crossBounds.widthParam.size)
                            : horizontalHelper.heightSpec
							.exceeds(crossBounds.heightParam.size)) ) {
				// End the current series of child views.
				mainBounds.mergeParams(lineBounds);
				crossBounds.reset();
				// The child that wrapped opens the new line; its margins are added here,
				// like the child added above.
				crossBounds.setFromViewWithMargins(child, childMargins);
				streetIndex = 1;
			}

			// Rule 2 closes the line right after this child, so the next child always starts a
			// fresh line.
			if (wrapMapping == 2) {
				// End the current series of child views.
				mainBounds.mergeParams(crossBounds);
				crossBounds.reset();
				streetIndex = 0;
			}
		}

		// The last open line has not been merged inside the loop, so it is merged here.
		if (streetIndex > 0)
		{
			mainBounds.mergeParams(crossBounds);
		}

		// Padding is added back after all lines are merged, then the result is fitted to the
		// parent's original specs.
		mainBounds.addMargins(lastMargins);
		mainBounds.mergeSpecs(verticalHelper);

		setMeasuredDimension(mainBounds.widthParam.size,
                mainBounds.heightParam.size);
	}

	public void setOrientation(int value) {
		Axis axis = Axis.forFlag(value);

		if (orientation == axis) {
            return;
        }
		orientation = axis;

		// Each axis has its own pairing of main and cross bounds, so the pair is rebuilt whenever
		// the orientation actually changes.
		if (orientation.horizontal) {
			mainBounds = new ParamSizes(1, 2);
			crossBounds = new ParamSizes(2, 1);
		} else {
			mainBounds = new ParamSizes(2, 1);
			crossBounds = new ParamSizes(1, 2);
		}
		requestLayout();
	}

	@Override
	protected WrapLayoutParams generateDefaultLayoutParams() {

		if (orientation.horizontal) {
			return new WrapLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            return new WrapLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        }
	}

	@Override
	public WrapLayoutParams generateLayoutParams(AttributeSet attrs) {
		return new WrapLayoutParams(getContext(), attrs);
	}

	/// Put line into child views value area.
	/// <param name="children">Array of child views sized and ready to layout.</param>
	/// <param name="childCount">Number of children in the line.</param>
	/// <param name="extent">Height of the line.</param>
	private void layoutRowLeftToRight(View[] children,
			int childCount, int extent) {
		// An empty or zero-height line places nothing and does not move the cursor down.
		if ( (extent <= 0) || (childCount < 1) ) {
            return;
        }
		verticalExtent.copyFrom(horizontalExtent);
		// Every child in the row gets the full row height minus its own margins; gravity then
		// positions the child within that cell.
		verticalExtent.bottom = verticalExtent.top + extent;

		View child;
		int cellWidth;
		int cellHeight;

		for (int index = 0; index < childCount; index++) {
			child = children[index];
			childMargins = MeasureSpecs.getMargins(child, childMargins);
			cellWidth = child.getMeasuredWidth();
			cellHeight = child.getMeasuredHeight();

			tmpRect.left = verticalExtent.left + childMargins.left;
			tmpRect.right = tmpRect.left + cellWidth;

			tmpRect.top = verticalExtent.top + childMargins.top;
			tmpRect.bottom = verticalExtent.bottom - childMargins.bottom;
			// Update horizontal cursor by cell size and right spacing.
			verticalExtent.left = tmpRect.right + childMargins.right;
			// Keep rectangle sensical.
            if (tmpRect.bottom < tmpRect.top) {
                tmpRect.bottom = tmpRect.top;
            }
            if (tmpRect.right < tmpRect.left) {
                tmpRect.right = tmpRect.left;
            }
			// The child is never laid out larger than its cell; for example, a 120 px tall child
			// in a 100 px row with 10 px top and bottom margins is clipped to 80 px.
			cellWidth = Math.min(cellWidth, tmpRect.width());
			cellHeight = Math.min(cellHeight, tmpRect.height());

			Gravity.apply(WrapPanel.getGravity(child), cellWidth,
                    cellHeight, tmpRect, gravityRect);
			child.layout(gravityRect.left, gravityRect.top,
					gravityRect.right, gravityRect.bottom);
		}
		horizontalExtent.top += extent;
	}

	/// <summary>
	/// Layout a column of children.
	/// </summary>
	/// <param name="children">Array of child views sized and ready to layout.</param>
	/// <param name="childCount">Number of children in the column.</param>
	/// <param name="extent">Width of the column.</param>
	private void layoutRowTopToBottom(View[] children,
			int childCount, int extent) {
		if ( (extent <= 0) || (childCount < 1) ) {
            return;
        }
		verticalExtent.copyFrom(horizontalExtent);
		verticalExtent.right = verticalExtent.left + extent;

		View child;
		int cellWidth;
		int cellHeight;

		for (int index = 0; index < childCount; index++) {
			child = children[index];
			childMargins = MeasureSpecs.getMargins(child, childMargins);
			cellWidth = child.getMeasuredWidth();
			cellHeight = child.getMeasuredHeight();

			tmpRect.left = verticalExtent.left + childMargins.left;
			tmpRect.right = verticalExtent.right - childMargins.right;

			tmpRect.top = verticalExtent.top + childMargins.top;
			// The cell bottom is taken from the top cursor plus the child height.
			tmpRect.bottom = tmpRect.top + cellHeight;
			// Update vertical cursor by cell size and bottom spacing.
			verticalExtent.top = tmpRect.bottom + childMargins.bottom;
			// Keep rectangle sensical.
            if (tmpRect.bottom < tmpRect.top) {
                tmpRect.bottom = tmpRect.top;
            }
            if (tmpRect.right < tmpRect.left) {
                tmpRect.right = tmpRect.left;
            }
			cellWidth = Math.min(cellWidth, tmpRect.width());
			cellHeight = Math.min(cellHeight, tmpRect.height());

			Gravity.apply(WrapPanel.getGravity(child), cellWidth,
                    cellHeight, tmpRect, gravityRect);
			child.layout(gravityRect.left, gravityRect.top,
					gravityRect.right, gravityRect.bottom);
		}
		// The next column starts right after this one; for example, a 150 px wide column moves the
		// left edge from 20 to 170.
		horizontalExtent.left += extent;
	}

	@Override
	protected WrapLayoutParams generateLayoutParams(ViewGroup.LayoutParams
                                                            layoutParams) {
		return new WrapLayoutParams(layoutParams);
	}

	/// <summary>
	/// Layout children and wrap on width constraint.
	/// </summary>
	private void flowHorizontal() {
		int childCount;
		int extent;
		// Sized to all children, so a single line can hold every visible child.
		View[] children = new View[childCount = getChildCount()];
		int lineHeight = 0;
		int resume = 0;
		boolean breaking = false;
		int streetMark = 0;

		View child;
		{
			extent = horizontalExtent.right - horizontalExtent.left;

			if (extent <= 0) {
                return;
            }
		}

		for (int index = 0, childWrapRule; index < childCount; index++) {
			child = getChildAt(index);

			if (child.getVisibility() == View.GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            childMargins = MeasureSpecs.getMargins(child, childMargins);

            childWidth += childMargins.left + childMargins.right;
            childHeight += childMargins.top + childMargins.bottom;
            childWrapRule = WrapPanel.getWrapRule(child);

            // A line is flushed when a rule 2 child ended the previous one, when a rule 3 child
            // arrives, or when a child without rule 1 would push the used width past the extent; a
            // line that is still empty is never flushed.
            if (breaking || ( (resume > 0) &&
                    ( (childWrapRule == 3) ||
                      ( (childWrapRule != 1) && ((streetMark + childWidth) > extent) ) ) )) {
                layoutRowLeftToRight(children, resume, lineHeight);
                streetMark = 0;
                lineHeight = 0;
                resume = 0;
                breaking = false;
            }
			lineHeight = Math.max(lineHeight, childHeight);
            streetMark += childWidth;
            children[resume++] = child;

            if (childWrapRule == 2) {
                breaking = true;
            }
		}
		// The remaining line is laid out here; it is skipped when it is empty.
		layoutRowLeftToRight(children, resume, lineHeight);
	}

	/// <summary>
	/// Layout children and wrap on height constraint.
	/// </summary>
	private void flowVertical() {
		int childCount;
		int extent;
		View[] children = new View[childCount = getChildCount()];

		int lineWidth = 0;
		int resume = 0;
		boolean breaking = false;
		int streetMark = 0;

		View child;
		{
			extent = horizontalExtent.bottom - horizontalExtent.top;

			if (extent <= 0) {
                return;
            }
		}

		for (int index = 0, childWrapRule; index < childCount; index++) {
			child = getChildAt(index);

			if (child.getVisibility() == View.GONE) {
                continue;
            }

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            childMargins = MeasureSpecs.getMargins(child, childMargins);

            childWidth += childMargins.left + childMargins.right;
            childHeight += childMargins.top + childMargins.bottom;
            childWrapRule = WrapPanel.getWrapRule(child);

            // Same wrapping rules as flowHorizontal, measured along the height.
            if (breaking || ( (resume > 0) &&
                            ( (childWrapRule == 3) ||
                              ( (childWrapRule != 1) && ((streetMark + childHeight) > extent) ) ) )) {
                layoutRowTopToBottom(children, resume, lineWidth);
                streetMark = 0;
                lineWidth = 0;
                resume = 0;
                breaking = false;
            }
			lineWidth = Math.max(lineWidth, childWidth);
            streetMark += childHeight;
            children[resume++] = child;

            if (childWrapRule == 2) {
                breaking = true;
            }
		}
		layoutRowTopToBottom(children, resume, lineWidth);
	}

	public static class WrapLayoutParams extends ViewGroup.MarginLayoutParams {

		/// <summary>
		/// Wrapping rule of the view: 0 wraps on overflow, 1 never wraps on overflow,
		/// 2 wraps after the view, 3 wraps before the view.
		/// </summary>
		public int wrapRule;

		public WrapLayoutParams(int width, int height) {
			this(width, height, 0);
		}

		public WrapLayoutParams(int width, int height, int wrap) {
			super(width, height);
			wrapRule = wrap;
		}

		public WrapLayoutParams(ViewGroup.LayoutParams source) {
			super(source);
			wrapRule = 0;
		}

		public WrapLayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttributes.WrapPanel_Layout);
			wrapRule = a.getInt(StyleableAttributes.WrapPanel_Layout_wrap_rule, 0);
			// Gravity defaults to FILL so children without an explicit gravity stretch to fill
			// their cell.
			gravity = a.getInt(StyleableAttributes.WrapPanel_Layout_android_layout_gravity, Gravity.FILL);
			a.recycle();
		}

		public int gravity = Gravity.FILL;
	}

}
