package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.widget.OverScroller;

/**
 * Pans content over two scroll positions: moves them by a drag, flings them and springs them
 * back into their ranges, animated by the platform's OverScroller.
 */
public class PanScroller {

    private final OverScroller scroller;
    private final ScrollPosition horizontal;
    private final ScrollPosition vertical;

    public PanScroller(Context context, ScrollPosition horizontal, ScrollPosition vertical) {
        this.scroller = new OverScroller(context);
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    public ScrollPosition getHorizontal() {
        return horizontal;
    }

    public ScrollPosition getVertical() {
        return vertical;
    }

    public boolean isFinished() {
        return scroller.isFinished();
    }

    /** Stops a fling or spring where it is. */
    public void stop() {
        scroller.forceFinished(true);
    }

    /**
     * Moves both positions by the given amounts, kept within their ranges.
     * @return whether anything moved
     */
    public boolean scrollBy(float dx, float dy) {
        float x = horizontal.getPosition();
        float y = vertical.getPosition();
        horizontal.setPosition(horizontal.clamp(x + dx));
        vertical.setPosition(vertical.clamp(y + dy));
        return x != horizontal.getPosition() || y != vertical.getPosition();
    }

    /** Flings with the given velocities (pixels per second) within the ranges. */
    public void fling(float velocityX, float velocityY) {
        scroller.fling(Math.round(horizontal.getPosition()), Math.round(vertical.getPosition()),
                Math.round(velocityX), Math.round(velocityY),
                Math.round(horizontal.getMin()), Math.round(horizontal.getMax()),
                Math.round(vertical.getMin()), Math.round(vertical.getMax()));
    }

    /**
     * Starts bringing positions that are out of range back into it.
     * @return whether a spring runs
     */
    public boolean springBack() {
        return scroller.springBack(Math.round(horizontal.getPosition()), Math.round(vertical.getPosition()),
                Math.round(horizontal.getMin()), Math.round(horizontal.getMax()),
                Math.round(vertical.getMin()), Math.round(vertical.getMax()));
    }

    /**
     * Advances a running fling or spring and moves the positions with it.
     * @return whether it is still running
     */
    public boolean computeScrollOffset() {
        if (!scroller.computeScrollOffset()) return false;
        horizontal.setPosition(scroller.getCurrX());
        vertical.setPosition(scroller.getCurrY());
        return true;
    }
}
