package com.JalnoVo.Android.Tools;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * MeasureSpecs
 * <p/>
 * A class to store a Width and Height as MeasureSpecs used in onMeasure(...).
 */
public class MeasureSpecs
	{
	public final DimensionSpec widthSpec;
	public final DimensionSpec heightSpec;

	//region static
	//=================================================

	public static Rect getPadding(View view, Rect dest)
		{
		if (dest==null) dest = new Rect();
		if (view!=null)
			{
			dest.left = view.getPaddingLeft();
			dest.right = view.getPaddingRight();
			dest.top = view.getPaddingTop();
			dest.bottom = view.getPaddingBottom();
			}
		else dest.top = dest.bottom = dest.right = dest.left = 0;
		return dest;
		}

	/**
	 * Return the layout margins from this view, using
	 * the "dest" rect if not null. All margins are 0 if the view
	 * has no margin layout parameters.
	 */
	public static Rect getMargins(View view, Rect dest)
		{
		if (dest==null) dest = new Rect();
		if (view!=null)
			{
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			if (lp instanceof ViewGroup.MarginLayoutParams)
				{
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
				dest.left = mlp.leftMargin;
				dest.top = mlp.topMargin;
				dest.right = mlp.rightMargin;
				dest.bottom = mlp.bottomMargin;
				return dest;
				}
			}
		dest.top = dest.bottom = dest.right = dest.left = 0;
		return dest;
		}

	//endregion

	public MeasureSpecs()
		{
		widthSpec = new DimensionSpec();
		heightSpec = new DimensionSpec();
		}

	public void setSpecs(int widthSpec, int heightSpec)
		{
		this.widthSpec.value = widthSpec;
		this.heightSpec.value = heightSpec;
		}

	public void copyFrom(MeasureSpecs src)
		{
		widthSpec.value = src.widthSpec.value;
		heightSpec.value = src.heightSpec.value;
		}

	/**
	 * Call the view the measure using our mode specs
	 */
	public void measureView(View view)
		{
		view.measure(widthSpec.value, heightSpec.value);
		}

	/**
	 * Subtract the rect extents from our sizes.
	 *
	 * @param r insets whose extents should be removed from both dimension sizes
	 */
	public void deflate(Rect r)
		{
		if (r==null) return;
		// Both axes shrink by the opposite insets, clamped at 0, and each keeps its mode.
		widthSpec.addSize(-r.left - r.right);
		heightSpec.addSize(-r.top - r.bottom);
		}

	/**
	 * Construct MeasureSpecs to exactly match the given view's measured size.
	 *
	 * @param v the view to match
	 */
	public void setExactSizeOf(View v)
		{
		if (v==null)
			{
			// A missing view gives an exact size of 0 in both directions.
			widthSpec.setRawSpec(View.MeasureSpec.EXACTLY, 0);
			heightSpec.setRawSpec(View.MeasureSpec.EXACTLY, 0);
			}
		else
			{
			widthSpec.setRawSpec(View.MeasureSpec.EXACTLY, v.getMeasuredWidth());
			heightSpec.setRawSpec(View.MeasureSpec.EXACTLY, v.getMeasuredHeight());
			}
		}

	/** Return the spec selected by each axis */
	public DimensionSpec specFor(Axis axis)
		{
		if (axis==null) return null;
		// A null axis gives null, so callers must check before use.
		return axis.horizontal ? widthSpec : heightSpec;
		}

	/**
	 * Change to use exactly the size given for view, if the view's width layout parameter
	 * is MATCH_PARENT.
	 */
	public void fillWidth(View view, int availWidth, Rect margins)
		{
		if (view==null) return;
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp!=null && lp.width==ViewGroup.LayoutParams.MATCH_PARENT)
			{
			// The returned rect may be the caller's, which is overwritten, or a new one when
			// margins is null.
			margins = getMargins(view, margins);
			// Margins come out of the available width, e.g. 300 with margins 10 and 20 gives 270;
			// never negative.
			int w = Math.max(0, availWidth-margins.left-margins.right);
			widthSpec.setSize(w);
			}
		}

	/**
	 * Change to use exactly the size given for view, if the view's height layout parameter
	 * is MATCH_PARENT.
	 */
	public void fillHeight(View view, int availHeight, Rect margins)
		{
		if (view==null) return;
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp!=null && lp.height==ViewGroup.LayoutParams.MATCH_PARENT)
			{
			margins = getMargins(view, margins);
			int h = Math.max(0, availHeight-margins.top-margins.bottom);
			heightSpec.setSize(h);
			}
		}

	public static class DimensionSpec
		{
		public int value;

		/**
		 * Modify the size by adding delta, keeping the result at least 0.
		 *
		 * @param delta the amount to add to the size field
		 */
		public void addSize(int delta)
			{ setSize(Math.max(0, getSize()+delta)); }

		/**
		 * The low 30 bits hold the size; the top two bits hold the View.MeasureSpec mode.
		 */
		public int getSize()
			{ return value&0x3fffffff; }

		public boolean isAtMost()
			{ return View.MeasureSpec.AT_MOST==(value&0xc0000000); }

		public boolean isExactly()
			{ return View.MeasureSpec.EXACTLY==(value&0xc0000000); }

		/**
		 * UNSPECIFIED is the mode value 0, so a spec of plain 0 counts as unspecified.
		 */
		public boolean isUnspecified()
			{ return 0==(value&0xc0000000); }

		/** Return either -1 or the size depending on the spec mode. */
		public int getSizeOrMinusOne()
			{ return isUnspecified() ? -1 : getSize(); }

		/** Set the size to the larger of maxAvailSize and the current size plus
		 * desiredSize, and return the change in size.
		 */
		public int growTo(int desiredSize, int maxAvailSize)
			{
			// A negative limit is treated as 0.
			maxAvailSize = Math.max(0, maxAvailSize);
			int before = getSize();
			// The result is never below maxAvailSize, e.g. size 50, desired 20, max 100 gives 100
			// and returns 50.
			int after = Math.max(maxAvailSize, before+desiredSize);
			setSize(after);
			return after-before;
			}

		public DimensionSpec setSizeIfMode(int modeFlag, int size)
			{
			// Compares the mode but passes size on to setMode.
			if (getMode()==modeFlag) setMode(size);
			return this;
			}

		/**
		 * Set the value to a mode|size combination built from the two given ints
		 *
		 * @param mode a View.MeasureSpec mode
		 * @param size a View.MeasureSpec size
		 * @return this
		 */
		public DimensionSpec setRawSpec(int mode, int size)
			{
			value = mode|size;
			return this;
			}

		/**
		 * Use the given size, replacing any existing size value.
		 *
		 * @param size the size to set
		 */
		public DimensionSpec setSize(int size)
			{
			// The size is not masked, so a size of 2^30 or more would spill into the mode bits.
			value = size|(value&0xc0000000);
			return this;
			}

		/** Return true if the size is specified and it exceeds the given size */
		public boolean exceeds(int size)
			{ return !isUnspecified() && size>getSize(); }

		public DimensionSpec setMode(int mode)
			{
			// The mode must already be shifted into the top bits, as the View.MeasureSpec
			// constants are.
			value = mode|(value&0x3fffffff);
			return this;
			}

		public int getMode()
			{ return value&0xc0000000; }


		}

	}
