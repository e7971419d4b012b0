package com.JalnoVo.Android.Widget;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

/**
 * Turns vertical drags and flings on a view into a pending scroll offset. The owner moves its
 * content by scroller.getOffset() and then calls commit(), which sets the offset back to 0. A drag
 * moves freely; a fling decays exponentially, runs on the view's animation frames and stops at
 * the limits.
 * Subclasses hear of taps, drag ends, fling ends and offset changes.
 */
public class VerticalGestureScroller {

	/**
	 * The pending offset along the scroll axis, the limits it may take (NaN leaves a side open)
	 * and the fling decay per second.
	 */
	public static class OffsetScroller {
		private float offset;
		private float min = Float.NaN;
		private float max = Float.NaN;
		private float decay = 4.0f;
		float velocity;

		public void setDecay(float decay) {
			this.decay = decay;
		}

		public void setLimits(float min, float max) {
			this.min = min;
			this.max = max;
		}

		public float getOffset() {
			return offset;
		}

		float clamp(float value) {
			if (!Float.isNaN(max) && value > max) value = max;
			if (!Float.isNaN(min) && value < min) value = min;
			return value;
		}

		/** Moves the offset by delta within the limits; returns the part that did not fit. */
		float scrollBy(float delta) {
			float wanted = offset + delta;
			if (delta > 0 && !Float.isNaN(max) && offset > max) return delta;
			if (delta < 0 && !Float.isNaN(min) && offset < min) return delta;
			float value = delta > 0 ? (!Float.isNaN(max) && wanted > max ? max : wanted) : (!Float.isNaN(min) && wanted < min ? min : wanted);
			offset = value;
			return wanted - value;
		}

		/** Advances a fling by dt seconds; false once it has come to rest or hit a limit. */
		boolean step(float dt) {
			float rest = scrollBy(velocity * dt);
			velocity *= (float) Math.exp(-decay * dt);
			if (rest != 0 || Math.abs(velocity) < 20) {
				velocity = 0;
				return false;
			}
			return true;
		}

		/** The content took the offset: limits move with it, the offset starts again at 0. */
		void commit() {
			if (!Float.isNaN(min)) min -= offset;
			if (!Float.isNaN(max)) max -= offset;
			offset = 0;
		}
	}

	protected final View view;
	protected final OffsetScroller scroller = new OffsetScroller();

	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	private VelocityTracker velocityTracker;
	private boolean tracking;
	private boolean dragging;
	private boolean flinging;
	private boolean framePosted;
	private long lastFrameTime;
	private float downY;
	private float lastY;

	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			framePosted = false;
			if (!flinging) return;
			long now = android.view.animation.AnimationUtils.currentAnimationTimeMillis();
			float dt = Math.max(0, now - lastFrameTime) / 1000f;
			lastFrameTime = now;
			boolean going = scroller.step(dt);
			onScrollChanged();
			if (going) {
				postFrame();
			} else {
				flinging = false;
				onFlingEnd();
			}
		}
	};

	public VerticalGestureScroller(View view) {
		this.view = view;
		ViewConfiguration config = ViewConfiguration.get(view.getContext());
		touchSlop = config.getScaledTouchSlop();
		minFlingVelocity = config.getScaledMinimumFlingVelocity();
		maxFlingVelocity = config.getScaledMaximumFlingVelocity();
	}

	public boolean canFling() {
		return true;
	}

	/** A finger is down on the view. */
	public boolean isTracking() {
		return tracking;
	}

	/** The finger moved past the touch slop and drags the content. */
	public boolean isDragging() {
		return dragging;
	}

	/** A fling is running. */
	public boolean isAnimating() {
		return flinging;
	}

	/** Takes the next fling frame off the view; a running fling goes on after commit(). */
	public void cancelFling() {
		if (framePosted) {
			view.removeCallbacks(frame);
			framePosted = false;
		}
	}

	/** The owner moved its content by the offset: it starts again at 0. */
	public void commit() {
		scroller.commit();
		if (flinging) postFrame();
	}

	/** Ends a fling and any drag at once. */
	public void stop() {
		cancelFling();
		tracking = false;
		dragging = false;
		if (flinging) {
			flinging = false;
			scroller.velocity = 0;
			onFlingEnd();
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		float y = event.getY();

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				stop();
				tracking = true;
				downY = lastY = y;
				return true;

			case MotionEvent.ACTION_MOVE:
				if (!tracking) return false;
				if (!dragging && Math.abs(y - downY) > touchSlop) {
					dragging = true;
					lastY = y;
					ViewParent parent = view.getParent();
					if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
				}
				if (dragging) {
					// the finger moves the content freely; the limits stop flings, and the owner
					// brings the content back into range once the drag ends
					scroller.offset += y - lastY;
					lastY = y;
					onScrollChanged();
				}
				return true;

			case MotionEvent.ACTION_UP:
				if (!tracking) return false;
				tracking = false;
				if (dragging) {
					dragging = false;
					velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
					float velocity = velocityTracker.getYVelocity();
					onDragEnd();
					if (canFling() && Math.abs(velocity) > minFlingVelocity) {
						fling(velocity);
					}
				} else {
					onTap(event.getX(), y);
				}
				recycle();
				return true;

			case MotionEvent.ACTION_CANCEL:
				boolean wasDragging = dragging;
				tracking = false;
				dragging = false;
				if (wasDragging) onDragEnd();
				recycle();
				return true;
		}
		return tracking;
	}

	/** Starts a fling at the given velocity in pixels per second. */
	public void fling(float velocity) {
		scroller.velocity = velocity;
		flinging = true;
		lastFrameTime = android.view.animation.AnimationUtils.currentAnimationTimeMillis();
		postFrame();
	}

	private void postFrame() {
		if (framePosted) return;
		framePosted = true;
		view.postOnAnimation(frame);
	}

	private void recycle() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	/** The finger left the view after a drag. */
	protected void onDragEnd() {
	}

	/** A fling came to rest, hit a limit or was stopped. */
	public void onFlingEnd() {
	}

	/** A drag or fling pushed past a limit by the given amount. */
	public void onOverscroll(float amount, float velocity) {
	}

	/** The offset changed. */
	protected void onScrollChanged() {
	}

	/** A tap at x, y without a drag. */
	protected void onTap(float x, float y) {
	}
}
