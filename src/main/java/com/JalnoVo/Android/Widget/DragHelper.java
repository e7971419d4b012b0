package com.JalnoVo.Android.Widget;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Tells the callback when a finger starts dragging on a view (moved past the touch slop) and
 * when it rests there for a long press. start may look at the start point and cancel; a long
 * press that start did not cancel is a long click.
 */
public class DragHelper {

    public interface DragCallback {
        /** A drag (or a long press) began at getStartPoint(). */
        void start();

        /** The drag was not cancelled by start. */
        void onLongClick();
    }

    private final View view;
    private final DragCallback callback;
    private final Point startPoint = new Point();
    public final int slop;
    private boolean cancelled;
    private boolean dragging;

    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            cancelled = false;
            callback.start();
            if (!cancelled) callback.onLongClick();
        }
    };

    public DragHelper(View view, DragCallback callback) {
        this.view = view;
        this.callback = callback;
        this.slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    public Point getStartPoint() {
        return startPoint;
    }

    /** Ends the drag that start began. */
    public void cancel() {
        cancelled = true;
        view.removeCallbacks(longPress);
    }

    public boolean processTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startPoint.set((int) event.getX(), (int) event.getY());
                dragging = false;
                view.removeCallbacks(longPress);
                view.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && (Math.abs(event.getX() - startPoint.x) > slop
                        || Math.abs(event.getY() - startPoint.y) > slop)) {
                    view.removeCallbacks(longPress);
                    dragging = true;
                    cancelled = false;
                    callback.start();
                }
                return dragging && !cancelled;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.removeCallbacks(longPress);
                dragging = false;
                return false;
            default:
                return false;
        }
    }
}
