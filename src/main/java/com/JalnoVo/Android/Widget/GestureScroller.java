/*
 * Turns touch events into a two-axis scroll position held in xSpring and ySpring. While a finger
 * drags, the position moves directly; flings and spring-back animations are handed to a
 * FloatOverScroller. Animations advance only when the owner calls tick, which copies the
 * scroller's current offsets into the positions, and every change is reported through the
 * ScrollListener. The animating flag is shared by tick and notifyStateChange so that onStop is
 * delivered once per finished animation.
 */
package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;

public class GestureScroller {

	// callbacks for the owner of the scroller
	public static interface ScrollListener {
		public void onMove();
		public void start();
		public void onStop();
	}

	private FloatOverScroller scroller;

	private VelocityTracker velocityTracker;
	private TouchPoint touchPoint = new TouchPoint();

	private ScrollListener listener;
	private boolean animating;
	private boolean dragging;
	/**
	 * Multiplies both drag steps and fling velocities; at -1 the drag step from oldp is negated,
	 * and the fling velocity equals the tracker's raw velocity.
	 */
	private int flingDirection = -1;

	public final ScrollPosition xSpring = new ScrollPosition(0);
	public final ScrollPosition ySpring = new ScrollPosition(0);

	public GestureScroller(Context context)
	{
		scroller = new FloatOverScroller(context);
	}

	public void setListener(ScrollListener listener)
	{
		this.listener = listener;
	}

	public boolean isMoving()
	{
		return (dragging || (!scroller.isFinished()));
	}

	// stops a running animation at its current position
	public void settle()
	{
		if (scroller.isFinished()) return;
		scroller.forceFinished(true);
		moveTo(scroller.getCurrX(), scroller.getCurrY());
	}

	// advances a running animation by one step
	public void tick()
	{
		// onStop fires once, on the first tick after an animation that tick had seen running
		// ends.
		if (! scroller.computeScrollOffset()) {
			if (animating) {
				animating = false;
				if (listener != null) listener.onStop();
			}
			return;
		}

		animating = true;
		moveTo(scroller.getCurrX(), scroller.getCurrY());
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		// The tracker is obtained lazily on the first event of a gesture and released on cancel or
		// inside fling, so each gesture starts with a fresh one.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			{
				dragging = true;

				touchPoint.init(event);

				// stop a running animation
				scroller.forceFinished(true);

				if (listener != null) {
					listener.start();
				}
			}
			break;

		case MotionEvent.ACTION_MOVE:
		{
			if (!dragging) return false;

			// A copy is taken before update so the previous point survives for the difference.
			TouchPoint oldp = new TouchPoint(touchPoint);
			{
				touchPoint.update(event);

				// oldp now holds the step between the two points
				oldp.subtract(touchPoint);
			}

			offsetBy(oldp.x * flingDirection, oldp.y * flingDirection);
		}
			break;

		case MotionEvent.ACTION_CANCEL:
			if (!dragging) return false;

			if (velocityTracker != null) {
				velocityTracker.recycle();
			}
			velocityTracker = null;

			dragging = false;
			break;

		case MotionEvent.ACTION_UP:
			if (!dragging) return false;

			dragging = false;
			fling();
			break;
		}
		return true;
	}

	public void jumpTo(float x, float y)
	{
		// cancel animation (if any) and jump to given point
		scroller.forceFinished(true);
		moveTo(x, y);
	}

	public void animateTo(float x, float y)
	{
		scroller.forceFinished(true);

		float oldX = xSpring.clamp(x);
		float newX = xSpring.getPosition();
		float oldY = ySpring.clamp(y);
		float newY = ySpring.getPosition();

		// The current position is the start, and the clamped target is passed as both lower and
		// upper bound on each axis, so the spring has a single point to settle on.
		scroller.springBack(newX, newY, oldX, oldX, oldY, oldY);

		notifyStateChange();
	}

	private void moveTo(float x, float y)
	{
		// Unchanged positions return early so listeners get no onMove for a no-op step.
		if ((x == xSpring.getPosition()) && (y == ySpring.getPosition())) return;

		xSpring.setPosition(x);
		ySpring.setPosition(y);
		if (listener != null) {
			listener.onMove();
		}
	}

	private void offsetBy(float dx, float dy)
	{
		if ((dx == 0) && (dy == 0)) return;

		xSpring.offset(dx);
		ySpring.offset(dy);
		if (listener != null) {
			listener.onMove();
		}
	}

	private void notifyStateChange()
	{
		// onStop is only reported when a previously running animation has stopped.
		boolean old = animating;
		animating = ! scroller.isFinished();

		if (listener != null) {
			if (animating) {
				listener.onMove();
			} else if (old) {
				listener.onStop();
			}
		}
	}

	private void fling()
	{
		if (velocityTracker == null) return;

		// in pixels per second
		velocityTracker.computeCurrentVelocity(1000);
		float vX = -velocityTracker.getXVelocity() * flingDirection;
		float vY = -velocityTracker.getYVelocity() * flingDirection;

		velocityTracker.recycle();
		velocityTracker = null;

		float minX = xSpring.getMin();
		float maxX = xSpring.getMax();
		float startX = xSpring.getPosition();
		// Half the extent goes to the scroller as the last argument per axis; an extent of 400
		// gives 200.
		float maxValueX = xSpring.getExtent() / 2.0F;

		float minY = ySpring.getMin();
		float maxY = ySpring.getMax();
		float startY = ySpring.getPosition();
		float maxValueY = ySpring.getExtent() / 2.0F;

		scroller.fling(startX, startY, vX, vY, minX, maxX, minY, maxY, maxValueX, maxValueY);
		notifyStateChange();
	}
}
