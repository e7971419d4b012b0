package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

public class CropPanel extends ViewGroup {

	private Axis horizontal = new Axis();
	private Axis vertical = new Axis();
	private Rect padding = new Rect();
	private int transitDuration;
	private long frameTime;

	private Runnable resetRunnable = new Runnable() {

		@Override
		public void run() {
			resetPending = false;
			invalidate();
			requestLayout();
		}
	};
	private boolean resetPending;

	/**
	 * Tracks one direction: the crop fractions at its leading and trailing edges, and the child
	 * extent placed so the cropped part falls outside the panel.
	 */
	private class Axis {

		private int leadingPadding, trailingPadding;
		private int specMode;
		private int specSize;
		private int maxChildSize;
		private EasedValue startAnimation = new EasedValue();
		private EasedValue endAnimation = new EasedValue();

		public int start, end;

		public void animateEnd(float target, boolean animated, long now) {
			if (endAnimation.setTarget(target, animated, now))
				requestLayout();
		}

		public void animateStart(float target, boolean animated, long now) {
			if (startAnimation.setTarget(target, animated, now))
				requestLayout();
		}

		public float getStart() {
			return startAnimation.getTarget();
		}

		public void setDuration(int duration) {

			startAnimation.setTiming(duration, 1.0f);
			endAnimation.setTiming(duration, 1.0f);
		}

		public void updateMaxChildSize(int size) {
			maxChildSize = Math.max(maxChildSize, size);
		}

		public void setEndTarget(float target) {

			animateEnd(target, false, 0);
		}

		public void setStartTarget(float target) {

			animateStart(target, false, 0);
		}

		public boolean isAnimating() {
			return startAnimation.isAnimating() || endAnimation.isAnimating();
		}

		public float getEnd() {
			return endAnimation.getTarget();
		}

		public int getMeasuredSize() {

			if (specMode == MeasureSpec.EXACTLY)
				return specSize;

			// Visible extent is the child size times the fraction left after both crops. Example:
			// child 200, crops 0.25 and 0.25 give 100 plus padding.
			return Math.max(0, Math.round(maxChildSize
					* (1.0f - startAnimation.getValue() - endAnimation.getValue())))
					+ leadingPadding + trailingPadding;
		}

		public void setPadding(int leading, int trailing) {

			leadingPadding = leading;
			trailingPadding = trailing;
		}

		public int measure(int measureSpec) {

			startAnimation.update(frameTime);
			endAnimation.update(frameTime);

			int oldSpecMode, oldMaxChildSize;

			oldMaxChildSize = maxChildSize;
			oldSpecMode = specMode;
			specMode = MeasureSpec.getMode(measureSpec);
			specSize = MeasureSpec.getSize(measureSpec);
			maxChildSize = 0;

			// This default is never returned; every branch of the switch reassigns it.
			int childSize = oldMaxChildSize;
			switch (specMode) {
			case MeasureSpec.EXACTLY:
				// keep the previous child size after an AT_MOST pass
				if (oldMaxChildSize > 0 && oldSpecMode == MeasureSpec.AT_MOST)
					break;
				// find max size within exact dimension
				int h = Math.max(0, specSize - leadingPadding - trailingPadding);
				float r = 1.0f - startAnimation.getValue() - endAnimation.getValue();
				// Scales the inner size up so the uncropped fraction fills it. Example: 100 with
				// crops of 0.5 total gives a child of 200. If both crops sum to 1 the ratio is
				// zero and the previous child size is kept; the result never exceeds the size mask.
				childSize = r > 0 ? Math.round(Math.min(h / r, MEASURED_SIZE_MASK)) : oldMaxChildSize;
				break;
			case MeasureSpec.AT_MOST:
				// fit within the available size minus padding
				childSize = Math.max(0, specSize - leadingPadding - trailingPadding);
				break;
			default:
				// pass the size through
				childSize = specSize;
			}
			return MeasureSpec.makeMeasureSpec(childSize, specMode);
		}

		public void layoutAt(int value) {

			// Shifts the child back by the cropped leading part, so only the visible slice lies
			// inside the panel.
			start = leadingPadding - Math.round(startAnimation.getValue() * maxChildSize);
			end = start + maxChildSize;
		}
	}

	private void getPadding() {

		Drawable d = super.getBackground();

		if (d == null) {
			horizontal.setPadding(0, 0);
			vertical.setPadding(0, 0);
		} else {
			d.getPadding(padding);
			horizontal.setPadding(padding.left, padding.right);
			vertical.setPadding(padding.top, padding.bottom);
		}
	}

	public CropPanel(Context context) {

		this(context, null);
	}

	public CropPanel(Context context, AttributeSet attrs) {

		this(context, attrs, AttrIds.cropPanelStyle);
	}

	public CropPanel(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

		// The constructor argument is passed as the default style attribute, with no default
		// style resource.
		TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttributes.CropPanel,
				defStyle, 0);

		transitDuration = a.getInt(StyleableAttributes.CropPanel_transit, 300);

		horizontal.setDuration(transitDuration);
		vertical.setDuration(transitDuration);

		horizontal.setStartTarget(a.getFloat(StyleableAttributes.CropPanel_cropLeft, 0.0f));
		horizontal.setEndTarget(a.getFloat(StyleableAttributes.CropPanel_cropRight, 0.0f));

		vertical.setStartTarget(a.getFloat(StyleableAttributes.CropPanel_cropTop, 0.0f));
		vertical.setEndTarget(a.getFloat(StyleableAttributes.CropPanel_cropBottom, 0.0f));

		a.recycle();
	}

	/**
	 * Sets the cropped fraction at the left edge, optionally animated.
	 */
	public void setCropLeft(float value, boolean animated) {

		horizontal.animateStart(value, animated, AnimationUtils.currentAnimationTimeMillis());
	}

	/**
	 * Sets the cropped fraction at the top edge, optionally animated.
	 */
	public void setCropTop(float value, boolean animated) {

		vertical.animateStart(value, animated, AnimationUtils.currentAnimationTimeMillis());
	}

	/**
	 * 
	 * @return cropped fraction at the bottom edge
	 */
	public float getCropBottom() {

		return vertical.getEnd();
	}

	/**
	 * 
	 * @return cropped fraction at the left edge
	 */
	public float getCropLeft() {

		return horizontal.getStart();
	}

	/**
	 * 
	 * @return cropped fraction at the right edge
	 */
	public float getCropRight() {

		return horizontal.getEnd();
	}

	/**
	 * 
	 * @return cropped fraction at the top edge
	 */
	public float getCropTop() {

		return vertical.getStart();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		int n = getChildCount();
		if (n < 1)
			return;
		horizontal.layoutAt(r - l);
		vertical.layoutAt(b - t);
		for (int i = 0; i < n; ++i)
			getChildAt(i).layout(horizontal.start, vertical.start, horizontal.end, vertical.end);
		// Keeps relayout going until both axes finish their animations.
		if (horizontal.isAnimating() || vertical.isAnimating())
			scheduleReset();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		getPadding();
		// Both axes advance their animations to this single timestamp so width and height stay in
		// step.
		frameTime = AnimationUtils.currentAnimationTimeMillis();
		// compute the child measure specs for both axes
		int widthChildSpec = horizontal.measure(widthMeasureSpec);
		int heightChildSpec = vertical.measure(heightMeasureSpec);

		int count = getChildCount();
		for (int i = 0; i < count; ++i) {
			View c = getChildAt(i);
			c.measure(widthChildSpec, heightChildSpec);

			horizontal.updateMaxChildSize(c.getMeasuredWidth());
			vertical.updateMaxChildSize(c.getMeasuredHeight());
		}
		super.setMeasuredDimension(horizontal.getMeasuredSize(), vertical.getMeasuredSize());
	}

	private void scheduleReset() {
		if (resetPending)
			return;
		// At most one reset is queued; 25 ms between frames drives the animation.
		resetPending = true;
		super.postDelayed(resetRunnable, 25L);
	}

	/**
	 * Sets the cropped fraction at the bottom edge, optionally animated.
	 */
	public void setCropBottom(float value, boolean animated) {

		vertical.animateEnd(value, animated, AnimationUtils.currentAnimationTimeMillis());
	}
}
