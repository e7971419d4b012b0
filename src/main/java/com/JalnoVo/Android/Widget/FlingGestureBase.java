package com.JalnoVo.Android.Widget;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.View;
import android.widget.OverScroller;

/**
 * Drags, pinch-zooms and flings content over two scroll positions, for a view that draws the
 * content itself. The view hands its touch events to onTouch and calls update() once per frame,
 * before it draws. A drag may pull the content past its range; when the gesture ends the content
 * flings on within the range, or springs back into it, unless settleBounds starts an animation of
 * its own.
 */
public class FlingGestureBase {

    private static final int ANIMATION_MS = 250;

    private final View view;
    private final OverScroller scroller;
    private final TouchTracker tracker = new TouchTracker();
    private VelocityTracker velocityTracker;
    private ScrollPosition axisX = new ScrollPosition(0f);
    private ScrollPosition axisY = new ScrollPosition(0f);
    private boolean horizontal = true;
    private boolean vertical = true;
    private boolean zoomed;
    private boolean animating;
    private boolean targeted;
    private float targetX;
    private float targetY;
    private float velocityX;
    private float velocityY;
    private boolean dragging;
    private boolean moved;
    private boolean holdSelection;
    private float downX;
    private float downY;

    public FlingGestureBase(View view) {
        this.view = view;
        scroller = new OverScroller(view.getContext());
    }

    public void setAxes(ScrollPosition x, ScrollPosition y) {
        axisX = x;
        axisY = y;
    }

    public void setHorizontalEnabled(boolean enabled) {
        horizontal = enabled;
    }

    public void setVerticalEnabled(boolean enabled) {
        vertical = enabled;
    }

    /**
     * Applies one step of a pinch, by the wanted factor about the focus point. The base class
     * keeps the focus point on the same content point afterwards.
     * @return the factor actually applied (1 or less than 0 for none)
     */
    protected float applyZoomDelta(float scale, float focusX, float focusY) {
        return 0f;
    }

    /** The positions changed, or an animation runs. */
    protected void onStateChanged() {
    }

    /**
     * Called when the gesture settles at its end.
     * @return true to let the content fling or spring back, false when an animation of its own
     *         was started
     */
    protected boolean settleBounds() {
        return true;
    }

    /** The last pointer went up at the given point: the content settles. */
    protected void onGestureEnd(float focusX, float focusY) {
        if (settleBounds())
            settle();
    }

    /** Flings on with the last velocity within the ranges, or springs back into them. */
    protected void settle() {
        float vx = horizontal ? -velocityX : 0f;
        float vy = vertical ? -velocityY : 0f;
        int x = Math.round(axisX.getPosition());
        int y = Math.round(axisY.getPosition());
        int minX = horizontal ? Math.round(axisX.getMin()) : x;
        int maxX = horizontal ? Math.round(axisX.getMax()) : x;
        int minY = vertical ? Math.round(axisY.getMin()) : y;
        int maxY = vertical ? Math.round(axisY.getMax()) : y;
        targeted = false;
        if (x < minX || x > maxX || y < minY || y > maxY)
            scroller.springBack(x, y, minX, maxX, minY, maxY);
        else
            scroller.fling(x, y, Math.round(vx), Math.round(vy), minX, maxX, minY, maxY);
        startAnimation();
    }

    /** The gesture changed the zoom: it ends with a plain settle, not a switch. */
    protected boolean atLimit() {
        return zoomed;
    }

    /** The horizontal speed of the finger when it went up, in pixels per second (+ is right). */
    protected float currentOffset() {
        return velocityX;
    }

    /**
     * Moves the positions from where they are to the given ones.
     * @param duration in milliseconds, 0 for the default
     */
    public void animateTo(float x, float y, float duration) {
        scroller.forceFinished(true);
        int sx = Math.round(axisX.getPosition());
        int sy = Math.round(axisY.getPosition());
        int ms = duration > 0 ? Math.round(duration) : ANIMATION_MS;
        scroller.startScroll(sx, sy, Math.round(x) - sx, Math.round(y) - sy, ms);
        targeted = true;
        targetX = x;
        targetY = y;
        startAnimation();
    }

    /** Advances a running animation; call once per frame. */
    public void update() {
        if (!animating)
            return;
        if (scroller.computeScrollOffset()) {
            axisX.setPosition(scroller.getCurrX());
            axisY.setPosition(scroller.getCurrY());
            view.postInvalidateOnAnimation();
        } else {
            animating = false;
            if (targeted) {
                axisX.setPosition(targetX);
                axisY.setPosition(targetY);
            }
        }
        onStateChanged();
    }

    /** Stops an animation and forgets the gesture. */
    public void reset() {
        scroller.forceFinished(true);
        animating = false;
        zoomed = false;
        velocityX = velocityY = 0f;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    public boolean onTouch(MotionEvent event) {
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);

        switch (tracker.track(event)) {
            case TouchTracker.DOWN:
                dragging = true;
                moved = false;
                downX = event.getX();
                downY = event.getY();
                scroller.forceFinished(true);
                animating = false;
                zoomed = false;
                velocityX = velocityY = 0f;
                return true;
            case TouchTracker.MOVE:
                if (tracker.scale != 1f)
                    zoom(tracker.scale, tracker.focusX, tracker.focusY);
                float dx = horizontal ? tracker.deltaX : 0f;
                float dy = vertical ? tracker.deltaY : 0f;
                if (dx != 0f || dy != 0f)
                    onDrag(dx, dy);
                onStateChanged();
                return true;
            case TouchTracker.POINTER_UP:
                velocityTracker.clear();
                return true;
            case TouchTracker.UP:
                velocityTracker.computeCurrentVelocity(1000);
                velocityX = velocityTracker.getXVelocity();
                velocityY = velocityTracker.getYVelocity();
                dragging = false;
                onGestureEnd(tracker.focusX, tracker.focusY);
                if (!moved && !zoomed)
                    onTap(event.getX(), event.getY());
                velocityTracker.recycle();
                velocityTracker = null;
                return true;
            case TouchTracker.CANCEL:
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                velocityX = velocityY = 0f;
                settle();
                return true;
            default:
                return true;
        }
    }

    /**
     * The content follows the finger: both axes move against its step. A step past the touch
     * slop from the press makes the gesture a drag, not a tap.
     */
    protected void onDrag(float dx, float dy) {
        axisX.setPosition(axisX.getPosition() - dx);
        axisY.setPosition(axisY.getPosition() - dy);
        if (!moved) {
            int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
            moved = Math.abs(tracker.focusX - downX) > slop || Math.abs(tracker.focusY - downY) > slop;
        }
    }

    /** A press released without dragging or zooming. */
    protected void onTap(float x, float y) {
    }

    public boolean isDragging() {
        return dragging;
    }

    public boolean isFlinging() {
        return animating;
    }

    public boolean isMoving() {
        return dragging || animating;
    }

    public boolean hasVelocity() {
        return velocityX != 0f || velocityY != 0f;
    }

    /** Sets both positions at once, ending any animation. */
    public void jumpTo(float x, float y) {
        scroller.forceFinished(true);
        animating = false;
        axisX.setPosition(x);
        axisY.setPosition(y);
        onStateChanged();
    }

    public ScrollPosition getScrollPositionX() {
        return axisX;
    }

    public ScrollPosition getScrollPositionY() {
        return axisY;
    }

    public void setScrollX(ScrollPosition x) {
        axisX = x;
    }

    public void setScrollY(ScrollPosition y) {
        axisY = y;
    }

    /** The scroll that a moved item drives along x; null keeps the current one. */
    public void setMoveScrollX(ScrollPosition x) {
        if (x != null) axisX = x;
    }

    public void setMoveScrollY(ScrollPosition y) {
        if (y != null) axisY = y;
    }

    /** Whether a press keeps the current selection (the press hit the selected item). */
    public void setHoldSelection(boolean hold) {
        holdSelection = hold;
    }

    public boolean isHoldSelection() {
        return holdSelection;
    }

    private void zoom(float scale, float focusX, float focusY) {
        float applied = applyZoomDelta(scale, focusX, focusY);
        if (applied == 1f || applied <= 0f)
            return;
        zoomed = true;
        // keep the content point under the focus in place
        float x = axisX.getPosition() + focusX;
        float y = axisY.getPosition() + focusY;
        axisX.setPosition(x * applied - focusX);
        axisY.setPosition(y * applied - focusY);
    }

    private void startAnimation() {
        animating = true;
        view.postInvalidateOnAnimation();
        onStateChanged();
    }
}
