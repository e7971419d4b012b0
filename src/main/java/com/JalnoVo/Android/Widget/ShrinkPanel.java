package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import com.JalnoVo.Android.Tools.Axis;
import com.JalnoVo.Android.Tools.Axis.IntSize;
import com.JalnoVo.Android.Tools.Margins;
import com.JalnoVo.Android.Tools.MeasureSpecs;
import com.JalnoVo.Android.Tools.ParamSizes;

/**
 * A container which arranges its children horizontally or vertically.
 * Weighted children are grown into spare space and shrinkable children
 * are shrunk when the space runs short.
 */
public class ShrinkPanel
	extends ViewGroup
{
	
	/** The orientation of this panel. */
	private Axis axis;
	
	/** The scratch specs used for measuring children. */
	private MeasureSpecs measured = new MeasureSpecs();

	/** The scratch specs containing the available space for children. */
	private MeasureSpecs available = new MeasureSpecs();
	
	/** The scratch specs that contain the incoming sizes. */
	private MeasureSpecs margins = new MeasureSpecs();
	
	/** How we position the next child on the layout. */
	private Margins layoutCursor = new Margins();

	/** How much space we've used as children are placed. */
	private ParamSizes primaryExtent;

	/** How much space we've used as children are placed. */
	private ParamSizes secondaryExtent;
	
	/** Our padding. */
	private Rect parentBounds = new Rect();
	
	private Rect childBounds = new Rect();
	
	/**
	 * Allocated extent along the panel's main axis.
	 */
	private IntSize primarySpan;

	/** Limit along the panel's main axis. */
	private IntSize limitSpan;
	
	public ShrinkPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The orientation defaults to 0 when the attribute is absent. The TypedArray is recycled
		// as soon as the value is read.
		TypedArray local = context.obtainStyledAttributes(attrs, StyleableAttributes.ShrinkPanel, AttrIds.shrinkPanelStyle, defStyle);
		int temp = local.getInt(StyleableAttributes.ShrinkPanel_android_orientation, 0);
		local.recycle();

		axis = Axis.forFlag(temp);
		
		// Setup our local thinking about the axes with respect to size-changes
		if (axis.horizontal) {
			// The two extents are built with their arguments swapped between orientations, so that
			// each one tracks the axis it belongs to.
			primaryExtent = new ParamSizes(2, 3);
			secondaryExtent = new ParamSizes(2, 1);
		} else {
			primaryExtent = new ParamSizes(3, 2);
			secondaryExtent = new ParamSizes(1, 2);
		}
		
		if (!axis.horizontal)
			primaryExtent = new ParamSizes(3, 2);
		
	}

	
	/**
	 * Pass 0 takes the children with a minimum size, pass 1 those without.
	 */
	private boolean matchesShrinkPass(final int index, final int minSize) {
		// Pass 0 takes only children with a positive minimum and pass 1 only those with a zero
		// minimum. A child with a negative minSize matches neither pass, so it is never shrunk.
		return index == 0
				? (minSize > 0)
				: (minSize == 0);
	}
	
	/**
	 * Calculate out main (primary) and opposite (limit) spans. This takes the
	 * margins into account and produces specs.
	 */
	private void resolveSpans() {
		// Pick up the component's sizes.
		measured.copyFrom(margins);
		measured.deflate(parentBounds);

		// Recycle previous. Some will be null for the first pass.
		if (null != primarySpan) {
			// The spans are recycled before new ones are obtained. They are null only before the
			// first resolve.
			primarySpan.recycleSelf();
		}
		if (null != limitSpan) {
			limitSpan.recycleSelf();
		}

		// Prep our primary size into primarySpan. 
		primarySpan = axis.obtainIntSize(
				primaryExtent.widthParam.size, 
				primaryExtent.heightParam.size,
				true);

		// Prep the constraint into limit
		limitSpan = axis.obtainIntSize(
				measured.widthSpec.getSizeOrMinusOne(),
				measured.heightSpec.getSizeOrMinusOne(),
				true);
		
		// Resolve if necessary into primarySpan.
		if (primarySpan.height <= 0) {
			// When the main tally has no usable cross size, the cross size is taken from the
			// secondary tally. The temporary is recycled straight away.
			IntSize temp = axis.obtainIntSize(
					secondaryExtent.widthParam.size, 
					secondaryExtent.heightParam.size,
					true);
			primarySpan.height = temp.height;
			temp.recycleSelf();
		}
		
	}
	
	/**
	 * 
	 * @return actualSpan The (negative) amount the children were shrunk by.
	 */
	private int shrinkChildren(View[] children, int count, int amount) {
		// Only a deficit, meaning a negative amount, is handled. Zero or positive amounts return 0
		// and leave every child untouched. count bounds how many array entries are used, since the
		// array may be longer.
		if (null == children
				|| children.length < 1
				|| 0 <= amount
				|| 1 > count) {
			return 0;
		}

		int actualSpan = 0;
		
		// Shrink pass. 0: children with a minimum size, 1: children without.
		// First come, first served.
		for (int pass = 0; pass < 2 && 0 > amount; ++pass) {
			ShrinkLayoutParams local;
			int minSize;
			
			for (int ii = 0; ii < count && 0 > amount; ++ii) {
				local = (ShrinkLayoutParams) children[ii].getLayoutParams();
				minSize = null == local ? 0 : local.minSize;
				
				// Skip this child if we ought
				if (!matchesShrinkPass(pass, minSize))
					continue;

				// Resize for margins and getLayoutParams
				setSpecTo(children[ii]);

				// How much will we shrink?
				int span = axis.horizontal
						? measured.widthSpec.growTo(amount, minSize)
						: measured.heightSpec.growTo(amount, minSize);

				// If we get a shrink result, apply it.
				if (0 > span) {
					// Adjust
					amount -= span;
					// span is negative, so subtracting it moves amount back toward zero. For
					// example, with amount -30 and a child that gives up 20, amount becomes -10
					// and actualSpan becomes -20.
					actualSpan += span;
					
					// Update our idea of how big this child is
					measured.measureView(children[ii]);
				}
			} // loop by children
		} // shrink loop

		return actualSpan;
	}
	
	/**
	 * Distributes amount over the weighted children. Answers the amount
	 * distributed, or 0 if nothing was done.
	 */
	private int growChildren(View[] children, int count, int amount) {
		if (null == children
				|| children.length < 1
				|| 0 >= amount
				|| 1 > count) {
			return 0;
		}

		// The array is sized to the whole children array, but only the first count entries are
		// filled and read.
		ShrinkLayoutParams[] params = new ShrinkLayoutParams[children.length];
		float weights = 0;
		
		for (int ii = 0; ii < count; ++ii) {
			// Get our sums now
			params[ii] = (ShrinkLayoutParams) children[ii].getLayoutParams();
			// The cast relies on checkLayoutParams and generateLayoutParams keeping every child on
			// ShrinkLayoutParams.
			weights += params[ii].weight;
		}

		// Do we do anything?
		if (0 >= weights) return 0;

		// Apply each child vs each size
		int remaining = amount;
		// Walking from last to first lets index 0 take whatever the truncated shares left over.
		// For example, amount 10 over three equal weights gives 3 to child 2, 3 to child 1 and the
		// remaining 4 to child 0.
		int ii = count;
		while (0 <= --ii) {
			int span = remaining; // the first child takes what remains

			// Pick up this child's share
			if (0 < ii)
				span = (int) (amount * params[ii].weight / weights);

			// If we get a positive result, apply it.
			if (0 < span) {

				// Resize for margins and getLayoutParams
				setSpecTo(children[ii]);

				if (axis.horizontal) {
					measured.widthSpec.addSize(span);
				} else {
					measured.heightSpec.addSize(span);
				}

				measured.measureView(children[ii]);
				remaining -= span;
			} // span
		}
		
		return amount;
	}
	
	/**
	 * Fills the scratch specs for the child. The cross axis takes the
	 * panel's resolved size, less the child's margins.
	 * @param child The child to measure by
	 */
	private void setSpecTo(final View child) {
		// Flatten the child and us out onto the measure record
		measured.setExactSizeOf(child);
		MeasureSpecs.getMargins(child, childBounds);

		// Resize for margins and getLayoutParams
		if (axis.horizontal) {
			measured.fillHeight(child, primaryExtent.heightParam.size, childBounds);
		} else {
			measured.fillWidth(child, primaryExtent.widthParam.size, childBounds);
		}

	}
	
	/**
	 * Make sure we can talk with this child.
	 */
	@Override
	protected boolean checkLayoutParams(LayoutParams params) {
		return (params instanceof ShrinkLayoutParams);
	}

	/**
	 * Places the children one after another along the panel's axis.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutCursor.setBounds(l, t, r, b);

		// Lock our padding
		MeasureSpecs.getPadding(this, parentBounds);
		layoutCursor.applyPadding(parentBounds);

		final boolean alphaHorizontal = axis.horizontal;

		// Lay the children out
		final int count = getChildCount();
		View nextChild;

		for (int ii = 0; ii < count; ++ii) {
			nextChild = getChildAt(ii);

			// Skip gone children in layout
			if (View.GONE == nextChild.getVisibility()) {
				continue;
			}

			// GONE children are skipped here, matching onMeasure, so they take no space.
			layoutCursor.placeChild(nextChild, childBounds);
			
			// Move the along's location by the size, the beta bounds are 
			// the same for each child.
			if (alphaHorizontal) {
				layoutCursor.left = childBounds.right;
			} else {
				layoutCursor.top = childBounds.bottom;
			}
		}

	}

	/**
	 * Measures each of the children, then detects slack or deficit along the
	 * main axis and calls growChildren or shrinkChildren accordingly.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Capture our Measure specs
		measured.setSpecs(widthMeasureSpec, heightMeasureSpec);
		margins.copyFrom(measured);
		available.copyFrom(measured);
		
		// Lock our padding
		MeasureSpecs.getPadding(this, parentBounds);

		// Clear our locals back to a common state
		primaryExtent.reset();
		secondaryExtent.reset();

		final int numberKids = getChildCount();
		View shrinkables[] = new View[numberKids];
		int numberShrinks = 0;
		
		View growables[] = new View[numberKids];
		int numberGrows = 0;
		
		// Strip our padding only once, and set EXACTLY / AT_MOST on our axis.
		available.deflate(parentBounds);
		// Padding is stripped from available once, here, so the per-child copies below never
		// subtract it again.
		available.specFor(axis).setSizeIfMode(MeasureSpec.EXACTLY, MeasureSpec.AT_MOST);
		ShrinkLayoutParams childParams;

		// First pass by children, summing up sizes
		for (int ii = 0; ii < numberKids; ++ii) {
			View child = getChildAt(ii);

			// Ignore GONE
			if (View.GONE == child.getVisibility()) {
				continue;
			}

			// Each child starts from a fresh copy of available. This keeps one child's margins
			// from carrying over to the next child.
			measured.copyFrom(available);
			
			// Deflate for this child for measurement purposes
			MeasureSpecs.getMargins(child, childBounds);
			measured.deflate(childBounds);

			childParams = (ShrinkLayoutParams) child.getLayoutParams();
			
			// A child may be both shrinkable and weighted, and is then listed in both arrays.
			if (childParams.shrinkable) {
				shrinkables[numberShrinks] = child;
				++numberShrinks;
			}
			if (childParams.weight > 0) {
				growables[numberGrows] = child;
				++numberGrows;
			}

			// Propagate back the actual view size
			measured.measureView(child);

			// Add her into our tally, adding in her declared margins
			primaryExtent.setFromViewWithMargins(child, childBounds);
			secondaryExtent.setFromViewWithMargins(child, childBounds);
		}

		// We now know our alpha and beta sizes. Resolve the specs
		resolveSpans();
		
		// If our opposite size doesn't equal what was given us, measure
		// the children again with that size.
		if (primarySpan.height != measured.specFor(axis.opposite).getSize()) {
			available.specFor(axis.opposite).setSize(primarySpan.height);

			primaryExtent.reset();
			secondaryExtent.reset();
			
			for (int ii = 0; ii < numberKids; ++ii) {
				View child = getChildAt(ii);

				// Ignore GONE
				if (View.GONE == child.getVisibility()) {
					continue;
				}

				// Reset the requested spec to the available size 
				measured.copyFrom(available);
				
				// Deflate for this child
				MeasureSpecs.getMargins(child, childBounds);
				measured.deflate(childBounds);

				// Propagate back the actual view size
				measured.measureView(child);

				// Add her into our tally, adding in her declared margins
				primaryExtent.setFromViewWithMargins(child, childBounds);
				secondaryExtent.setFromViewWithMargins(child, childBounds);
			}

			// Resolve over
			resolveSpans();
		}
		
		// Compare the used span with the limit along the main axis.
		int slack = (0 <= limitSpan.width)
				? (limitSpan.width - primarySpan.width)
				: 0;
		
		// Both arrays have numberKids slots, so these length checks pass whenever there are
		// children. An empty group is stopped by the count checks inside growChildren and
		// shrinkChildren.
		if (0 < slack && 0 < growables.length) {
			slack = growChildren(growables, numberGrows, slack);
			primarySpan.width += slack;
			
		} else if (0 > slack && 0 < shrinkables.length) {
			// The returned value is zero or negative, so adding it reduces the main span by the
			// amount actually shrunk.
			slack = shrinkChildren(shrinkables, numberShrinks, slack);
			primarySpan.width += slack;
		}
			
		primarySpan.toViewCoordinates();
		
		// We're adjusting primaryExtent withOUT regard to margins...
		primaryExtent.widthParam.size = primarySpan.width;
		primaryExtent.heightParam.size = primarySpan.height;

		// Measure the children once more with the resolved sizes.
		for (int ii = 0; ii < numberKids; ++ii) {
			View child = getChildAt(ii);

			if (View.GONE == child.getVisibility()) {
				continue;
			}
			
			// Resize for margins AND children for adjustments on either axis
			setSpecTo(child);
			measured.measureView(child);
		}
		
		// Final adjustment: add our padding and honor the incoming specs.
		primaryExtent.addMargins(parentBounds);
		primaryExtent.mergeSpecs(margins);
		
		setMeasuredDimension(primaryExtent.widthParam.size, primaryExtent.heightParam.size);
	}

	@Override
	protected ShrinkLayoutParams generateDefaultLayoutParams() {
		return new ShrinkLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public ShrinkLayoutParams generateLayoutParams(AttributeSet attrs) {
		return new ShrinkLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams param) {
		// A compatible instance is returned as is rather than copied.
		if (param instanceof ShrinkLayoutParams)
			return param;
		return new ShrinkLayoutParams(param);
	}

	/**
	 * These are the children layout params for the shrink panel.
	 */
	public static class ShrinkLayoutParams
		extends LinearLayout.LayoutParams
	{
		/** True means this child can be shrunk */
		public boolean shrinkable = false;

		/** Default minimum size, in px. */
		public int minSize = 0;

		public ShrinkLayoutParams(int width, int height) {
			this(width, height, 0f, false, 0);
		}

		public ShrinkLayoutParams(int width, int height, float weight, boolean shrinkable, int minSize) {
			super(width, height, weight);
			
			this.shrinkable = shrinkable;
			this.minSize = minSize;
		}

		/**
		 * Create a new set of LayoutParams based on the supplied source.
		 */
		public ShrinkLayoutParams(ViewGroup.LayoutParams source) {
			super(source);
			// A copied source is never shrinkable, and minSize keeps its default of 0.
			shrinkable = false;
		}

		/**
		 * Creates a new set of LayoutParams with the specified values from
		 * the supplied attribute set.
		 */
		public ShrinkLayoutParams(Context w, AttributeSet attr) {
			super(w, attr);
			
			TypedArray local = w.obtainStyledAttributes(attr, StyleableAttributes.ShrinkPanel_Layout);
			shrinkable = local.getBoolean(StyleableAttributes.ShrinkPanel_Layout_layout_shrinkable, false);
			// minSize is read as a dimension converted to pixels, with 0 when absent.
			minSize = local.getDimensionPixelSize(StyleableAttributes.ShrinkPanel_Layout_layout_minSize, 0);
			local.recycle();
		}		
	}

	public ShrinkPanel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ShrinkPanel(Context context) {
		this(context, null, 0);
	}

}
