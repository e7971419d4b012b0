package com.JalnoVo.Android.Widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;

/**
 * Drags content of a view in steps and snaps it: a finger that went down on the draggable part
 * (hitTest) moves the bounded position; on release onSnap picks where to settle and animateTo
 * eases there. Positions are in view pixels, one pair of values per screen axis: the bounds hold
 * where the content is meant to be, the eased values where it is drawn.
 */
public abstract class SnapHelperBase {

    private static final int DURATION = 250;

    protected final View owner;
    protected final EasedValue horizontalEase = new EasedValue();
    protected final EasedValue verticalEase = new EasedValue();
    protected final BoundedValue horizontalBounds = new BoundedValue();
    protected final BoundedValue verticalBounds = new BoundedValue();

    private float stepWidth;
    private float stepHeight;
    private int stepsX;
    private int stepsY;
    private final int touchSlop;
    private boolean tracking;
    private boolean dragging;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean snapping;

    /** One animation frame; while snapping, onSnap is asked again until the move has ended. */
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            update();
            if (snapping) {
                if (!isAnimating()) snapping = false;
                onSnap();
            }
        }
    };

    protected SnapHelperBase(View owner) {
        this.owner = owner;
        touchSlop = ViewConfiguration.get(owner.getContext()).getScaledTouchSlop();
        horizontalEase.setTiming(DURATION, 2f);
        verticalEase.setTiming(DURATION, 2f);
    }

    /** The draggable part lies under this point. */
    protected abstract boolean hitTest(int x, int y);

    /** The finger let go: choose where to settle; called each frame until the move has ended. */
    protected abstract void onSnap();

    /** The drawn positions changed. */
    protected abstract void onLayoutRequired();

    /** A drag starts. */
    public void beginUserDrag() {
    }

    /** The size of the view, the size of one step on each axis, and the padding. */
    public void setGeometry(int width, int height, float stepWidth, float stepHeight, int paddingLeft, int paddingTop) {
        this.stepWidth = stepWidth;
        this.stepHeight = stepHeight;
    }

    /** The number of steps on each axis. */
    public void setStepCounts(int stepsX, int stepsY) {
        this.stepsX = stepsX;
        this.stepsY = stepsY;
    }

    /** The bounds run from the first step to the last. */
    public void refreshLimits() {
        horizontalBounds.setLimits(0f, Math.max(0, stepsX - 1) * stepWidth);
        verticalBounds.setLimits(0f, Math.max(0, stepsY - 1) * stepHeight);
    }

    /** Keeps the drawn positions within the bounds' limits. */
    public void refreshPosition() {
        if (!horizontalEase.isAnimating()) horizontalEase.setValue(horizontalBounds.clamp(horizontalEase.getValue()));
        if (!verticalEase.isAnimating()) verticalEase.setValue(verticalBounds.clamp(verticalEase.getValue()));
    }

    public boolean isAnimating() {
        return horizontalEase.isAnimating() || verticalEase.isAnimating();
    }

    /** Eases the drawn position to the given point. */
    public void animateTo(float x, float y, float speed) {
        int duration = Math.round(DURATION / (speed > 0 ? speed : 1f));
        horizontalEase.setTiming(duration, 2f);
        verticalEase.setTiming(duration, 2f);
        horizontalBounds.setValue(x);
        verticalBounds.setValue(y);
        long now = AnimationUtils.currentAnimationTimeMillis();
        horizontalEase.setTarget(horizontalBounds.getValue(), true, now);
        verticalEase.setTarget(verticalBounds.getValue(), true, now);
        update();
    }

    /** Stops a running move where it is. */
    public void abortAnimation() {
        owner.removeCallbacks(frame);
        snapping = false;
        horizontalEase.setValue(horizontalEase.getValue());
        verticalEase.setValue(verticalEase.getValue());
        horizontalBounds.setValue(horizontalEase.getValue());
        verticalBounds.setValue(verticalEase.getValue());
    }

    /** Advances running moves and asks for a layout; keeps going until they end. */
    public void update() {
        long now = AnimationUtils.currentAnimationTimeMillis();
        horizontalEase.update(now);
        verticalEase.update(now);
        onLayoutRequired();
        owner.removeCallbacks(frame);
        if (isAnimating() || snapping) owner.postDelayed(frame, 16);
    }

    public boolean handleTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!hitTest((int) x, (int) y)) return false;
                tracking = true;
                dragging = false;
                downX = lastX = x;
                downY = lastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) return false;
                if (!dragging) {
                    if (Math.abs(x - downX) <= touchSlop && Math.abs(y - downY) <= touchSlop) return true;
                    dragging = true;
                    abortAnimation();
                    horizontalEase.setActive(true);
                    verticalEase.setActive(true);
                    beginUserDrag();
                }
                horizontalBounds.setValue(horizontalBounds.getValue() + x - lastX);
                verticalBounds.setValue(verticalBounds.getValue() + y - lastY);
                horizontalEase.setValue(horizontalBounds.getValue());
                verticalEase.setValue(verticalBounds.getValue());
                lastX = x;
                lastY = y;
                onLayoutRequired();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!tracking) return false;
                tracking = false;
                if (dragging) {
                    dragging = false;
                    horizontalEase.setActive(false);
                    verticalEase.setActive(false);
                    snapping = true;
                    onSnap();
                    update();
                }
                return true;
            default:
                return tracking;
        }
    }
}
