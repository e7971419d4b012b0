/*
 * Caps the space its children get at an optional maximum width and height, and centres that space
 * when the panel is given more room. onMeasure clamps the incoming specs to the maximums, removes
 * the padding, then removes each child's margins before measuring that child. onLayout splits the
 * surplus space evenly on both sides, adds padding and fits every visible child into the same
 * bounds. The rectangles and spec holders are fields reused by both passes rather than allocated
 * on each call.
 */
package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.JalnoVo.Android.Tools.Margins;
import com.JalnoVo.Android.Tools.MeasureSpecs;
import com.JalnoVo.Android.Tools.ParamSizes;

/**
 * Widget to limit the displays size
 */
public class MaxSizePanel extends ViewGroup {
	private Margins layoutBounds = new Margins();
	/** Max dimensiosn */
	private int maxWidth, maxHeight;
	/**
	 * widthSpec holds both incoming specs and is clamped in onMeasure, while heightSpec keeps an
	 * unclamped copy; despite the names, each covers both dimensions.
	 */
	private MeasureSpecs widthSpec = new MeasureSpecs(), heightSpec = new MeasureSpecs();
	private MeasureSpecs childSpec = new MeasureSpecs();
	/**
	 * Replaced by ParamSizes(1, 1) in the constructor when wrapOnly is false; onMeasure resets it
	 * and collects the children's measured sizes in it.
	 */
	private ParamSizes measureSpec = new ParamSizes(3, 3);

	/******
	 * Shared
	 ******/
	private Rect bounds = new Rect();
	/**
	 * Receives each child's margins in onMeasure and is passed to fitChild in onLayout.
	 */
	private Rect childBounds = new Rect();
	
	/**
	 * Constructor
	 */
	public MaxSizePanel(Context context) {
		this(context, null);
	}
	/**
	 * Constructor
	 */
	public MaxSizePanel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	/**
	 * Constructor
	 */
	public MaxSizePanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs, 
				StyleableAttributes.MaxSizePanel, AttrIds.maxSizePanelStyle, defStyle);

		// Both default to -1 when the attribute is absent, and any negative value disables the
		// limit because both passes test for >= 0.
		maxWidth = a.getDimensionPixelSize(StyleableAttributes.MaxSizePanel_maxWidth, -1);
		maxHeight = a.getDimensionPixelSize(StyleableAttributes.MaxSizePanel_maxHeight, -1);

		if (!a.getBoolean(StyleableAttributes.MaxSizePanel_wrapOnly, true))
			measureSpec = new ParamSizes(1, 1);
		
		a.recycle();
	}
	
	/**
	 * Create default layout params.
	 */
	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}
	/**
	 * Generate layout params
	 */
	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}
	
	/** Learn the configure max height */
	public int getMaxHeight() {
		return maxHeight;
	}
	
	/** Learn the configure max width */
	public int getMaxWidth() {
		return maxWidth;
	}
	
	/**
	 * Layout children
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutBounds.setBounds(l, t, r, b);
		
		{
			// When there might be too wide... center if necessary
			int widthFill = 0;
			// Surplus beyond the cap is split with the odd pixel on the right or bottom: 500 wide
			// with maxWidth 300 gives 200, so 100 on each side, while 201 gives 100 left and 101
			// right.
			if (maxWidth >= 0)
				widthFill = Math.max(0, (r-l) - maxWidth);
			int heightFill = 0;
			if (maxHeight >= 0)
				heightFill = Math.max(0, (b-t) - maxHeight);
			bounds.left = widthFill/2;
			bounds.right = widthFill - bounds.left;
			bounds.top = heightFill/2;
			bounds.bottom = heightFill - bounds.top;
			
			// The centring inset is applied first, and the panel's own padding is added on top of
			// it afterwards.
			layoutBounds.applyPadding(bounds);
		}
		
		MeasureSpecs.getPadding(this, bounds);
		layoutBounds.applyPadding(bounds);
		
		final int count = getChildCount();
		for (int i = 0;  i < count;  ++i) {
			View child = getChildAt(i);
			// GONE children are neither measured nor placed.
			if (child.getVisibility() == View.GONE)
				continue;
			layoutBounds.fitChild(child, childBounds);
		}
	}
	
	/**
	 * Measure the whole panel.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		widthSpec.setSpecs(widthMeasureSpec, heightMeasureSpec);
		
		// The unclamped copy is kept so that it can be merged with the clamped specs at the end.
		heightSpec.copyFrom(widthSpec);
		
		/* Default to dropping everything, but we will replace as we need */
		MeasureSpecs.getPadding(this, bounds);

		measureSpec.reset();
		
		/* Impose the maximums */
		if (maxWidth >= 0 && !widthSpec.widthSpec.isUnspecified())
			widthSpec.widthSpec.setSize(Math.min(widthSpec.widthSpec.getSize(), maxWidth));
		// An UNSPECIFIED dimension is left alone; otherwise the size only shrinks, so an AT_MOST
		// 800 height with maxHeight 300 becomes 300, and a cap of 900 leaves 800.
		if (maxHeight >= 0 && !widthSpec.heightSpec.isUnspecified())
			widthSpec.heightSpec.setSize(Math.min(widthSpec.heightSpec.getSize(), maxHeight));
		
		/* Same size for all children */
		widthSpec.deflate(bounds);
		
		final int count = getChildCount();
		for (int i = 0;  i < count;  ++i) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE)
				continue;
			
			// Each child starts from the clamped, padding-reduced specs, minus its own margins.
			childSpec.copyFrom(widthSpec);
			MeasureSpecs.getMargins(child, childBounds);
			childSpec.deflate(childBounds);
			
			childSpec.measureView(child);
			measureSpec.setFromViewWithMargins(child, childBounds);
		}
			
		/* Finally apply bounds to whole */
		measureSpec.addMargins(bounds);
		measureSpec.mergeSpecs(heightSpec);
		measureSpec.mergeSpecs(widthSpec);
		setMeasuredDimension(measureSpec.widthParam.size,
				measureSpec.heightParam.size);
	}
	
	/**
	 * Set the maximum height for the display
	 */
	public void setMaxHeight(int maxHeight) {
		// An equal value returns without requesting a new layout.
		if (this.maxHeight == maxHeight)
			return;
		this.maxHeight = maxHeight;
		requestLayout();
	}
	
	/**
	 * Set the maximum width for the display
	 */
	public void setMaxWidth(int maxWidth) {
		if (this.maxWidth == maxWidth)
			return;
		this.maxWidth = maxWidth;
		requestLayout();
	}
}
