package com.JalnoVo.Android.Tools;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * A mutable rectangle for laying out children: the area that is left inside a panel's bounds.
 * setBounds takes the panel's own layout coordinates; applyPadding then takes insets (padding,
 * centering) off the area.
 */
public class Margins
{
	public int left;
	public int top;
	public int right;
	public int bottom;

	public void set(int left, int top, int right, int bottom)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public void set(Rect r)
	{
		set(r.left, r.top, r.right, r.bottom);
	}

	public void set(Margins m)
	{
		copyFrom(m);
	}

	public void copyFrom(Margins m)
	{
		set(m.left, m.top, m.right, m.bottom);
	}

	/** Takes the bounds of onLayout: the area becomes the panel's own 0,0 - width,height. */
	public void setBounds(int l, int t, int r, int b)
	{
		set(0, 0, r - l, b - t);
	}

	/** Takes the given insets off the current area. */
	public void applyPadding(Rect insets)
	{
		if (insets == null) return;
		left += insets.left;
		top += insets.top;
		right -= insets.right;
		bottom -= insets.bottom;
	}

	public int getWidth()
	{
		return right - left;
	}

	public int getHeight()
	{
		return bottom - top;
	}

	/** The area as insets of the given view's size. */
	public Rect getPadding(View view, Rect dest)
	{
		if (dest == null) dest = new Rect();
		dest.set(left, top, view.getWidth() - right, view.getHeight() - bottom);
		return dest;
	}

	/** Lays the view out on exactly this area. */
	public void applyTo(View view, Rect dest)
	{
		view.layout(left, top, right, bottom);
		if (dest != null) dest.set(left, top, right, bottom);
	}

	/** Lays the child out filling the area less its margins; dest gets the child's bounds. */
	public Rect layoutChild(View child, Rect dest)
	{
		if (dest == null) dest = new Rect();
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		dest.set(left, top, right, bottom);
		if (lp instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
			dest.left += mlp.leftMargin;
			dest.top += mlp.topMargin;
			dest.right -= mlp.rightMargin;
			dest.bottom -= mlp.bottomMargin;
		}
		child.layout(dest.left, dest.top, Math.max(dest.left, dest.right), Math.max(dest.top, dest.bottom));
		return dest;
	}

	public void fitChild(View child, Rect dest)
	{
		layoutChild(child, dest);
	}

	/**
	 * Places the child with its measured size at the area's left top corner, after its margins;
	 * dest gets the space taken, margins included.
	 */
	public Rect placeView(View child, Rect dest)
	{
		if (dest == null) dest = new Rect();
		int ml = 0, mt = 0, mr = 0, mb = 0;
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (lp instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
			ml = mlp.leftMargin;
			mt = mlp.topMargin;
			mr = mlp.rightMargin;
			mb = mlp.bottomMargin;
		}
		int cl = left + ml;
		int ct = top + mt;
		child.layout(cl, ct, cl + child.getMeasuredWidth(), ct + child.getMeasuredHeight());
		dest.set(left, top, cl + child.getMeasuredWidth() + mr, ct + child.getMeasuredHeight() + mb);
		return dest;
	}

	public void placeChild(View child, Rect dest)
	{
		placeView(child, dest);
	}
}
