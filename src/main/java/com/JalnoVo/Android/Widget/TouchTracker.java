package com.JalnoVo.Android.Widget;

import android.view.MotionEvent;

/**
 * Follows the pointers of a gesture and reports each event as one of its own codes: DOWN,
 * MOVE, UP, POINTER_UP, CANCEL, POINTER_DOWN. For a move it gives the step of the pointers' focus
 * (deltaX, deltaY) and the factor by which their spread changed (scale, 1 for one pointer).
 */
public class TouchTracker {

    public static final int NONE = -1;
    public static final int DOWN = 0;
    public static final int MOVE = 1;
    public static final int UP = 2;
    public static final int POINTER_UP = 3;
    public static final int CANCEL = 4;
    public static final int POINTER_DOWN = 5;

    public float deltaX;
    public float deltaY;
    public float scale = 1f;
    public float focusX;
    public float focusY;

    private int pointerCount;
    private float downX;
    private float downY;
    private float span;
    private float distance;

    public int track(MotionEvent event) {
        deltaX = 0;
        deltaY = 0;
        scale = 1f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                readPointers(event, -1);
                downX = focusX;
                downY = focusY;
                distance = 0;
                return DOWN;
            case MotionEvent.ACTION_MOVE: {
                float oldX = focusX, oldY = focusY, oldSpan = span;
                readPointers(event, -1);
                deltaX = focusX - oldX;
                deltaY = focusY - oldY;
                if (pointerCount > 1 && oldSpan > 0 && span > 0) scale = span / oldSpan;
                if (pointerCount == 1) {
                    distance = Math.max(distance, (float) Math.hypot(focusX - downX, focusY - downY));
                }
                return MOVE;
            }
            case MotionEvent.ACTION_UP:
                readPointers(event, -1);
                pointerCount = 0;
                return UP;
            case MotionEvent.ACTION_CANCEL:
                pointerCount = 0;
                return CANCEL;
            case MotionEvent.ACTION_POINTER_DOWN:
                readPointers(event, -1);
                return POINTER_DOWN;
            case MotionEvent.ACTION_POINTER_UP:
                readPointers(event, event.getActionIndex());
                return POINTER_UP;
            default:
                return NONE;
        }
    }

    /** The number of pointers down now. */
    public int getPointerCount() {
        return pointerCount;
    }

    /** The farthest a single pointer has moved from where it went down, in pixels. */
    public float getDistance() {
        return distance;
    }

    private void readPointers(MotionEvent event, int skip) {
        int count = event.getPointerCount();
        float sx = 0, sy = 0;
        int n = 0;
        for (int i = 0; i < count; i++) {
            if (i == skip) continue;
            sx += event.getX(i);
            sy += event.getY(i);
            n++;
        }
        pointerCount = n;
        if (n == 0) return;
        focusX = sx / n;
        focusY = sy / n;
        float d = 0;
        for (int i = 0; i < count; i++) {
            if (i == skip) continue;
            d += (float) Math.hypot(event.getX(i) - focusX, event.getY(i) - focusY);
        }
        span = d / n;
    }
}
