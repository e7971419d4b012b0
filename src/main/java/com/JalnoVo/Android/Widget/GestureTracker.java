package com.JalnoVo.Android.Widget;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Tells a tap from a drag: a gesture is a tap when it ends where it started, within the tap
 * slop and the tap time.
 */
public class GestureTracker {

    private static final int SLOP = 16;

    private boolean down;
    private boolean moved;
    private boolean tap;
    private float downX;
    private float downY;
    private float dx;
    private float dy;
    private long downTime;

    public void track(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down = true;
                moved = false;
                tap = false;
                downX = event.getX();
                downY = event.getY();
                dx = 0;
                dy = 0;
                downTime = event.getEventTime();
                break;
            case MotionEvent.ACTION_MOVE:
                follow(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                moved = true;
                break;
            case MotionEvent.ACTION_UP:
                follow(event);
                tap = down && !moved
                        && event.getEventTime() - downTime <= ViewConfiguration.getLongPressTimeout();
                down = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                down = false;
                tap = false;
                break;
            default:
                break;
        }
    }

    private void follow(MotionEvent event) {
        if (!down) return;
        dx = event.getX() - downX;
        dy = event.getY() - downY;
        if (Math.abs(dx) > SLOP || Math.abs(dy) > SLOP) moved = true;
    }

    public boolean isDown() {
        return down;
    }

    public boolean isMoved() {
        return moved;
    }

    public boolean isTap() {
        return tap;
    }

    /** The movement so far runs more across than up and down. */
    public boolean isHorizontal() {
        return Math.abs(dx) > Math.abs(dy);
    }

    public void reset() {
        down = false;
        moved = false;
        tap = false;
        dx = 0;
        dy = 0;
    }
}
