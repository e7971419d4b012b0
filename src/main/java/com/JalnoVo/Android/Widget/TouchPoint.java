package com.JalnoVo.Android.Widget;

import android.view.MotionEvent;

/**
 * The point of a touch, in view coordinates.
 */
public class TouchPoint {
    public float x;
    public float y;

    public TouchPoint() {
    }

    public TouchPoint(TouchPoint other) {
        x = other.x;
        y = other.y;
    }

    /** Starts at the event's point. */
    public void init(MotionEvent event) {
        update(event);
    }

    public void update(MotionEvent event) {
        x = event.getX();
        y = event.getY();
    }

    /** This point becomes the step from the other point to this one. */
    public void subtract(TouchPoint other) {
        x -= other.x;
        y -= other.y;
    }
}
