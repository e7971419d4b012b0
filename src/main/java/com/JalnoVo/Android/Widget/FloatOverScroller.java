package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.widget.OverScroller;

/**
 * The animation source of a GestureScroller: flings and springs back over float positions,
 * computed by the platform's OverScroller.
 */
public class FloatOverScroller {

    private final OverScroller scroller;

    public FloatOverScroller(Context context) {
        scroller = new OverScroller(context);
    }

    public boolean isFinished() {
        return scroller.isFinished();
    }

    public void forceFinished(boolean finished) {
        scroller.forceFinished(finished);
    }

    public boolean computeScrollOffset() {
        return scroller.computeScrollOffset();
    }

    public float getCurrX() {
        return scroller.getCurrX();
    }

    public float getCurrY() {
        return scroller.getCurrY();
    }

    public void fling(float startX, float startY, float velocityX, float velocityY,
            float minX, float maxX, float minY, float maxY, float overX, float overY) {
        scroller.fling(Math.round(startX), Math.round(startY), Math.round(velocityX), Math.round(velocityY),
                Math.round(minX), Math.round(maxX), Math.round(minY), Math.round(maxY),
                Math.round(overX), Math.round(overY));
    }

    public boolean springBack(float startX, float startY, float minX, float maxX, float minY, float maxY) {
        return scroller.springBack(Math.round(startX), Math.round(startY), Math.round(minX), Math.round(maxX),
                Math.round(minY), Math.round(maxY));
    }
}
