/*
 * Draws an edge effect along one side of its parent: position 0 to 3 selects top, right, bottom or
 * left, and size sets the strip's thickness. A positive value draws a gradient strip of thickness
 * size, pushed value pixels in from the edge and fading from clear toward opaque at the outer
 * side. A negative value draws the edge drawable for that side over half its magnitude, and zero
 * draws nothing. Before each draw, size is copied from the nearest ancestor implementing
 * ScrollEdgeProvider, found once during the first measure. Computed bounds and the gradient are
 * cached and dropped by resetCache when size, position, view size or the clamped value change.
 */
package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

public class ScrollIndicator extends View {

	public static interface ScrollEdgeProvider {
		public float getScrollEdgeSize();
	}

	private ColorStateList tintColors;
	private Rect drawableBounds = new Rect();
	private RectF gradientBounds = new RectF();
	private LinearGradient gradient;
	private Drawable edgeDrawable;
	private Paint paint = new Paint();

	/**
	 * True once updateColors has computed startColor and endColor; onCreateDrawableState and
	 * setPosition clear it, and the new colors take effect the next time prepareGradient builds a
	 * gradient.
	 */
	private boolean colorsDirty;
	private int startColor;
	private int endColor;

	private boolean parentSearched;
	private ScrollEdgeProvider scrollParent;

	private int size;
	private int position;
	private float value;

	private boolean boundsValid;
	private boolean clipValid;
	private int[] drawableIds;

	public ScrollIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The edge drawables by position: top, right, bottom, left (0 where none is given).
		TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttributes.ScrollEdge, AttrIds.scrollEdgeStyle, 0);
		drawableIds = new int[] {
				a.getResourceId(StyleableAttributes.ScrollEdge_magneticGlowTop, 0),
				a.getResourceId(StyleableAttributes.ScrollEdge_magneticGlowRight, 0),
				a.getResourceId(StyleableAttributes.ScrollEdge_magneticGlowBottom, 0),
				a.getResourceId(StyleableAttributes.ScrollEdge_magneticGlowLeft, 0)
			};
		a.recycle();
	}

	public int getPosition() {
		return position;
	}

	public int getSize() {
		return size;
	}

	public float getValue() {
		return value;
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		colorsDirty = false;
		return super.onCreateDrawableState(extraSpace);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (value < 0) {
			drawDrawable(canvas);
		} else if (value > 0) {
			drawGradient(canvas);
		}
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		findScrollParent();

		int w = MeasureSpec.getSize(widthSpec);
		int h = MeasureSpec.getSize(heightSpec);

		// Left and right strips (positions 3 and 1) have their width fixed to size, and top and
		// bottom strips their height; the other side follows the spec.
		if (isVertical()) {
			w = size;
		} else {
			h = size;
		}

		setMeasuredDimension(
				resolveSize(w, widthSpec),
				resolveSize(h, heightSpec)
			);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		super.onSizeChanged(w, h, oldW, oldH);

		resetCache();

		requestLayout();
		invalidate();
	}

	// positions 0..3 stand for top, right, bottom and left
	public void setPosition(int p) {
		if (p < 0) {
			// Negative positions wrap around: -1 becomes 3, -4 becomes 0, and 5 becomes 1.
			p = (4 - ((-p) % 4)) % 4;
		} else {
			p = p % 4;
		}
		if (position == p) return;

		position = p;
		colorsDirty = false;
		// Fresh bounds are needed because each case below writes only some sides; switching from
		// right to top would otherwise keep the left side at w - v.
		gradientBounds = new RectF();
		drawableBounds = new Rect();
		edgeDrawable = null;
		resetCache();
	}

	public void setSize(int size_) {
		if (size_ == size) return;

		size = Math.max(0, size_);

		resetCache();

		requestLayout();
		invalidate();
	}

	public void setValue(float v) {
		if (v == value) return;

		// only the clamped value affects what is drawn
		boolean change = clampToSize(value) != clampToSize(v);

		value = v;

		if (! change) return;

		resetCache();
		invalidate();
	}

	private void drawDrawable(Canvas canvas) {
		if (!prepareDrawable()) return;

		edgeDrawable.setBounds(drawableBounds);
		edgeDrawable.draw(canvas);
	}

	public boolean isVertical() {
		return position == 3
				|| position == 1;
	}

	private void drawGradient(Canvas canvas) {
		if (!prepareGradient()) return;

		canvas.drawRect(gradientBounds, paint);
	}

	private float clampToSize(float value) {
		if (value < -size) return -size;
		if (value > size) return size;
		return value;
	}

	private void syncSize() {
		if (scrollParent == null) return;

		float size = scrollParent.getScrollEdgeSize();
		setSize(Math.round(size));
	}

	private boolean updateGradientBounds() {
		if (boundsValid) return true;
		float v = clampToSize(value);
		if (v <= 0) return false;

		int w = getWidth();
		int h = getHeight();
		if ((w <= 0) || (h <= 0)) return false;

		switch (position) {
		// top
		case 0:
			gradientBounds.bottom = v;
			// Example, size 20 and value 8: bottom is 8 and top is -12, so 8 pixels of the
			// 20-pixel strip show inside the view.
			gradientBounds.top = gradientBounds.bottom - size;
			gradientBounds.right = w;
			break;
		// right
		case 1:
			gradientBounds.left = w - v;
			gradientBounds.right = gradientBounds.left + size;
			gradientBounds.bottom = h;
			break;
		// bottom
		case 2:
			gradientBounds.top = h - v;
			gradientBounds.bottom = gradientBounds.top + size;
			gradientBounds.right = w;
			break;
		// left
		case 3:
			gradientBounds.right = v;
			gradientBounds.left = gradientBounds.right - size;
			gradientBounds.bottom = h;
			break;
		default:
			break;
		}

		boundsValid = true;
		return true;
	}

	private boolean prepareDrawable() {
		syncSize();
		if (!updateClipBounds()) return false;
		// The drawable is loaded once per position and kept until setPosition clears it.
		if (edgeDrawable != null) return true;
		if (drawableIds[position] == 0) return false;

		edgeDrawable = getResources().getDrawable(drawableIds[position]);
		return edgeDrawable != null;
	}

	// a negative value shows the edge drawable over half of its amount
	private boolean updateClipBounds() {
		if (clipValid) return true;
		// Unary minus applies before integer division: value -31 gives 31 / 2 = 15, while -1 gives
		// 0 and draws nothing.
		int v = -Math.round(clampToSize(value)) / 2;
		if (v <= 0) return false;

		int w = getWidth();
		int h = getHeight();
		if ((w <= 0) || (h <= 0)) return false;

		switch (position) {
		// top
		case 0:
			drawableBounds.bottom = v;
			drawableBounds.right = w;
			break;
		// right
		case 1:
			drawableBounds.left = w - v;
			drawableBounds.right = w;
			drawableBounds.bottom = h;
			break;
		// bottom
		case 2:
			drawableBounds.top = h - v;
			drawableBounds.right = w;
			drawableBounds.bottom = h;
			break;
		// left
		case 3:
			drawableBounds.right = v;
			drawableBounds.bottom = h;
			break;
		default:
			break;
		}

		clipValid = true;
		return true;
	}

	private boolean prepareGradient() {
		syncSize();
		if (gradient != null) return true;
		if (!updateGradientBounds()) return false;

		updateColors();

		// Vertical strips shade across their width and horizontal ones across their height, so the
		// fade always runs across the strip's thickness.
		if (isVertical()) {
			gradient = new LinearGradient(
					gradientBounds.left, 0,
					gradientBounds.right, 0,
					startColor, endColor, Shader.TileMode.CLAMP
				);
		} else {
			gradient = new LinearGradient(
					0, gradientBounds.top,
					0, gradientBounds.bottom,
					startColor, endColor, Shader.TileMode.CLAMP
				);
		}
		paint.setShader(gradient);

		return true;
	}

	private void findScrollParent() {
		if (parentSearched) return;
		parentSearched = true;

		ViewParent p = getParent();
		while (p != null) {
			if (p instanceof ScrollEdgeProvider) {
				scrollParent = (ScrollEdgeProvider) p;
				break;
			}

			p = p.getParent();
		}
	}

	private int getBaseColor() {
		if (tintColors == null) return 0xff000000;
		return tintColors.getColorForState(getDrawableState(), 0xff000000);
	}

	private void resetCache() {
		gradient = null;
		boundsValid = false;
		clipValid = false;
	}

	private void updateColors() {
		if (colorsDirty) return;
		colorsDirty = true;

		int c = getBaseColor();
		// Top and left strips start opaque at their outer side; right and bottom strips start
		// clear at the inner side and end opaque, so every strip is darkest toward its edge.
		switch (position) {
		case 0:
		case 3:
			startColor = opaque(c);
			endColor = clearAlpha(c);
			break;
		default:
			startColor = clearAlpha(c);
			endColor = opaque(c);
			break;
		}
	}

	/**
	 * Forcing full alpha or zero alpha keeps the RGB bits, so both ends of the gradient share one
	 * hue.
	 */
	private static int opaque(int color) {
		return 0xff000000 | color;
	}

	private static int clearAlpha(int color) {
		return 0x00ffffff & color;
	}
}
