package com.JalnoVo.Android.Tools;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * ParamSizes
 * <p/>
 * This is a container for width and height measurements from a view, including determination
 * of how the size is specified in its LayoutParams.
 */
public class ParamSizes
	{
	public final ParamSize widthParam;
	public final ParamSize heightParam;

	public ParamSizes(int widthMode, int heightMode)
		{
		widthParam = new ParamSize(widthMode);
		heightParam = new ParamSize(heightMode);
		}

	public void setFromView(View view)
		{
		if (view==null) return;
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// The view must have layout params; a null lp throws here.
		widthParam.applyMeasure(view.getMeasuredWidth(), lp.width);
		heightParam.applyMeasure(view.getMeasuredHeight(), lp.height);
		}

	/** Copy the other param sizes' values into these. */
	public void copyParams(ParamSizes other)
		{
		if (other==null) return;
		widthParam.copyFrom(other.widthParam);
		heightParam.copyFrom(other.heightParam);
		}

	/** Accumulate max and sum values from the other param's corresponding values. */
	public void mergeParams(ParamSizes other)
		{
		if (other ==null) return;
		// Only the other sizes are used; this object keeps its own modes.
		widthParam.accumulate(other.widthParam.size);
		heightParam.accumulate(other.heightParam.size);
		}

	/**
	 * Set the width and height using the view's measured size augmented
	 * by the given margin rect, using the view's layout parameters for
	 * the sizing type for each dimension.
	 *
	 * @param view the view with measured size
	 * @param margins the margins to add to the measured dimensions
	 */
	public void setFromViewWithMargins(View view, Rect margins)
		{
		// With no margins this behaves exactly like setFromView.
		if (margins==null)
			{
			setFromView(view);
			}
		else if (view==null)
			{
			}
		else
			{
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			widthParam.applyMeasure(view.getMeasuredWidth()+margins.left+margins.right,
			                        lp.width);
			heightParam.applyMeasure(view.getMeasuredHeight()+margins.top+margins.bottom,
			                         lp.height);
			}
		}

	/** Limit or set these param sizes using the given measure specs. */
	public void mergeSpecs(MeasureSpecs specs)
		{
		// Specs are given as a whole, so a null specs throws.
		widthParam.copyFrom(specs.widthSpec);
		heightParam.copyFrom(specs.heightSpec);
		}

	/**
	 * Set the width and height sizes to 0
	 */
	public void reset()
		{ widthParam.size = heightParam.size = 0; }

	/**
	 * Set the values for width and height directly.
	 * Not merged with existing settings!
	 */
	public void setValues(int width, int height)
		{
		widthParam.size = width;
		heightParam.size = height;
		}

	/**
	 * Add the margin rect extents to the size values here.
	 *
	 * @param margins the left, top, right, bottom values in this rect
	 * are used to increase the width and height
	 */
	public void addMargins(Rect margins)
		{
		if (margins==null) return;
		// Margins are added whatever the mode, unlike applyMeasure.
		widthParam.size += margins.left;
		widthParam.size += margins.right;
		heightParam.size += margins.top;
		heightParam.size += margins.bottom;
		}

	public static class ParamSize
		{
		public int size;
		public int mode;

		/**
		 * The mode is the accumulate mode 0 to 3 described below, not a View.MeasureSpec mode.
		 */
		public ParamSize(int mode)
			{ this.mode = mode; }

		/**
		 * Accumulate the given size: mode 1 keeps the maximum, mode 2 sums.
		 * Other modes do nothing.
		 */
		public void accumulate(int paramSize)
			{
			switch (mode)
				{
				// Mode 0 and unknown modes leave the size as it is.
				case 1: size = Math.max(size, paramSize);
					break;
				case 2: size += paramSize;
					break;
				}
			}

		/**
		 * Combine the value given for a view's actual measurement with the
		 * LayoutParams size constraint for the view.
		 * Mode 0 ignores the view, mode 1 keeps the maximum, mode 2 sums,
		 * mode 3 keeps the maximum only for views that wrap their content.
		 *
		 * @param viewDimension the dimension value from the view's getMeasured* call
		 * @param paramDimension the view's layoutParams.width or layoutParams.height value
		 */
		private void applyMeasure(int viewDimension, int paramDimension)
			{
			switch (mode)
				{
				case 1:
					size = Math.max(size, viewDimension);
					break;
				case 2:
					size += viewDimension;
					break;
				case 3:
					// Views with fixed or MATCH_PARENT sizes do not count in mode 3.
					if (paramDimension==ViewGroup.LayoutParams.WRAP_CONTENT)
						size = Math.max(size, viewDimension);
					break;
				}
			}

		/**
		 * Use the @{link MeasureSpecs.DimensionSpec} for a new size.
		 * EXACTLY: use the exact size
		 * AT_MOST: limit the size
		 *
		 * @param spec the new size
		 */
		public void copyFrom(MeasureSpecs.DimensionSpec spec)
			{
			switch (spec.getMode())
				{
				// AT_MOST only lowers the size, e.g. size 120 with limit 100 gives 100, and size
				// 80 stays 80.
				case View.MeasureSpec.AT_MOST: size = Math.min(size, spec.getSize());
					break;
				case View.MeasureSpec.EXACTLY: size = spec.getSize();
					break;
				case View.MeasureSpec.UNSPECIFIED: // does not change any size
					break;
				}
			}

		/**
		 * Use the other size and mode, overriding the existing ones.
		 * @param other the other size
		 */
		private void copyFrom(ParamSize other)
			{
			// The mode is copied as well, so the merge rule changes along with the size.
			size = other.size;
			mode = other.mode;
			}
		}
	}
