/*
 * Shows at most two adjacent children along one axis, offset by a fractional slide position, and
 * hides all the rest. The integer part of the position picks the left child, and any fractional
 * part adds the next child. Both are measured with the panel's own specs and placed one panel
 * length apart, shifted by the fraction. onMeasure makes the chosen children visible and onLayout
 * then sets every other child to GONE, so changing the position needs a fresh measure and layout,
 * which setSlidePosition requests.
 */
package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.JalnoVo.Android.Tools.Axis;

/**
 * Container which shows one or two neighbouring children, slid along its axis.
 * 
 */
public class PanoramaSlider extends ViewGroup {
	
	public static class LayoutParams extends ViewGroup.MarginLayoutParams {
		/**
		 * Constructor
		 */
		public LayoutParams(int width, int height, boolean mostly) {
			super(width, height);
		}
		
		/**
		 * Constructor
		 */
		public LayoutParams(ViewGroup.LayoutParams copyFrom) {
			super(copyFrom);
		}
		
		/**
		 * Constructor
		 */
		public LayoutParams(Context c, AttributeSet a) {
			super(c, a);
			TypedArray t = c.obtainStyledAttributes(a, 
					StyleableAttributes.PanoramaSlider_Layout);
			t.getBoolean(
					StyleableAttributes.RelativePanel_Layout_layout_weight, true);
			t.recycle();
		}
	}
	/**
	 * Selector of the two panels currently visible
	 */
	private class SlideChildren {
		public final float fraction;
		public final View leftView, rightView;
		public final int leftIndex, rightIndex;
		
		private int childCount;

		public SlideChildren() {
			childCount = getChildCount();
			
			// The cast truncates toward zero, so slidePosition 1.25 gives leftIndex 1, rightIndex
			// 2 and fraction -0.25, while 2.0 gives only child 2, with fraction 0 and no right
			// child.
			leftIndex = (int)slidePosition;
			leftView = childAt(leftIndex);
			
			if (leftIndex != slidePosition) {
				rightIndex = leftIndex+1;
				rightView = childAt(rightIndex);
				fraction = leftIndex -slidePosition;
			} else {
				fraction = 0;
				rightIndex = -1;
				rightView = null;
			}
		}
		
		private View childAt(int idx) {
			// An index outside the children, such as a position past the last child or the
			// neighbour of the last child, yields null, and showAndMeasure and placeChild skip
			// null views.
			if (idx < 0 || idx >= childCount) {
				return null;
			}
			View view = getChildAt(idx);
			if (view == null) {
				return null;
			}

			return view;
		}
	}
	
	private Axis orientation = Axis.HORIZONTAL;
	private float slidePosition = 0;

	public PanoramaSlider(Context c) {
		this(c, null);
	}
	
	public PanoramaSlider(Context c, AttributeSet a) {
		super(c, a);

		TypedArray t = c.obtainStyledAttributes(a, 
				StyleableAttributes.PanoramaSlider_1);
		setOrientation(t.getInt(StyleableAttributes.PanoramaSlider_1_android_orientation, -1));
		t.recycle();

		t = c.obtainStyledAttributes(a, 
				StyleableAttributes.PanoramaSlider_2);
		slidePosition = t.getFloat(
				StyleableAttributes.PanoramaSlider_2_slideposition, 0);
		// In the layout editor the design-time attribute overrides the position, falling back to
		// the runtime value.
		if (isInEditMode())
			slidePosition = t.getFloat(
					StyleableAttributes.PanoramaSlider_2_slidepositionDesign, slidePosition);
		t.recycle();
	}
	
	/**
	 * Check my layout compatible
	 */
	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Only this class's params are accepted; any others are converted through
		// generateLayoutParams(ViewGroup.LayoutParams).
		return p instanceof LayoutParams;
	}
	
	/**
	 * Create default layout params
	 */
	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		if (orientation.horizontal)
			return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, true);
	}
	
	/**
	 * create lyout params
	 */
	@Override
	public LayoutParams generateLayoutParams(AttributeSet a) {
		return new LayoutParams(getContext(), a);
	}
	
	/** Learn current orientation axis */
	public int getOrientation() {
		return orientation.axisIndex();
	}
	
	/** Learn the current position of the slider. */
	public float getSlidePosition() {
		return slidePosition;
	}
	
	/**
	 * from {@link ViewGroup}
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		SlideChildren children = new SlideChildren();

		Axis.IntSize fullSize = orientation.obtainIntSize(r-l, b-t, true);
		// The left child is placed at the fraction and the right child one panel length further
		// on, so a 400-pixel main axis with fraction -0.25 puts the left child from -100 to 300
		// and the right child from 300 to 700.
		placeChild(children.leftView, children.fraction, fullSize);
		placeChild(children.rightView, children.fraction+1, fullSize);
		fullSize.recycleSelf();
		
		final int count = getChildCount();
		// This runs after onMeasure has made the chosen children visible, so only children other
		// than leftIndex and rightIndex end up GONE.
		for (int idx = 0;  idx < count;  ++idx)
			if ((children.leftIndex != idx)
					&& (children.rightIndex != idx))
				getChildAt(idx).setVisibility(GONE);
	}

	/**
	 * {@inheritDoc}
	 * <p>By default, the panel fills it's parent, like FrameLayout.</p>
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The panel takes the spec sizes whatever their mode, so it fills the size it is offered.
		int myWidth = MeasureSpec.getSize(widthMeasureSpec);
		int myHeight = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(myWidth, myHeight);
		
		SlideChildren children = new SlideChildren();
		// Children receive the panel's specs unchanged, so their margins and the panel's padding
		// are not subtracted.
		showAndMeasure(children.leftView, widthMeasureSpec, heightMeasureSpec);
		showAndMeasure(children.rightView, widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Axis by flag
	 */
	public void setOrientation(int orientationFlag) {
		Axis orientation = Axis.forFlag(orientationFlag);
		if (this.orientation == orientation)
			return;
		this.orientation = orientation;
		requestLayout();
	}

	/** Slide position within the group */
	public void setSlidePosition(float slidePosition) {
		// An equal value returns early; otherwise the panel asks for both a new layout and a
		// redraw.
		if (this.slidePosition == slidePosition)
			return;
		this.slidePosition = slidePosition;
		requestLayout();
		invalidate();
	}
	
	/**
	 * Make child visible and measure it with given specs
	 */
	private void showAndMeasure(View child, int widthSpec, int heightSpec) {
		if (child == null)
			return;
		
		child.setVisibility(View.VISIBLE);
		child.measure(widthSpec, heightSpec);
	}

	/**
	 * Layout position child along main axis.
	 */
	private void placeChild(View child, float position, Axis.IntSize gap) {
		if (child == null)
			return;
		Axis.IntSize startSize = orientation.obtainIntSize(0, 0);
		Axis.IntSize endSize = gap.copy();
		
		// The start offset is the position times the main-axis size, truncated to an int, and the
		// end is that offset plus the full size, so each child spans exactly one panel length.
		startSize.width = (int)(position *gap.width);
		endSize.width += startSize.width;

		startSize.toViewCoordinates();
		endSize.toViewCoordinates();
		child.layout(startSize.width, startSize.height, endSize.width, endSize.height);
		
		startSize.recycleSelf();
		endSize.recycleSelf();
	}
	
	/**
	 * Wrap layout parameters
	 */
	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}
}
