package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

/**
 * A ViewGroup that flips between its children like book pages.
 * <p/>
 * For now, the flipper only supports horizontal scrolling.
 */
public class Flipper extends ViewGroup {
    private final GestureScroller scroller;

    private ChildWindow window = new ChildWindow();
    private com.JalnoVo.Android.Tools.ParamSizes measuredSize = new com.JalnoVo.Android.Tools.ParamSizes(1, 1);
    private com.JalnoVo.Android.Tools.MeasureSpecs childMeasurer = new com.JalnoVo.Android.Tools.MeasureSpecs();
    private com.JalnoVo.Android.Tools.Margins layoutRect = new com.JalnoVo.Android.Tools.Margins();
    private com.JalnoVo.Android.Tools.Margins pageRect = new com.JalnoVo.Android.Tools.Margins();
    private OnVisibleIndexChangedListener onVisibleIndexChangedListener;
    private OnValueChangedListener onValueChangedListener;
    private float value;
    private boolean circular;
    private float pageScale;
    private boolean inLayout;
    private boolean stabilizing;
    /**
     * Re-posts itself every 5 ms while stabilizing, forcing layout so the scroller advances;
     * onLayout clears the flag once the scroller stops, ending the loop.
     */
    private Runnable stabilizeRunnable = new Runnable() {
        @Override
        public void run() {
            if (!stabilizing) return;
            // Skipped during layout because requesting layout from inside onLayout would be
            // redundant.
            if (!inLayout) requestLayout();
            postDelayed(stabilizeRunnable, 5);
        }
    };

    public Flipper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Flipper(Context context) {
        this(context, null);
    }

    public Flipper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        new Runnable() {
            @Override
            public void run() {
                if (!inLayout) requestLayout();
            }
        };
        scroller = new GestureScroller(context);
        scroller.setListener(new GestureScroller.ScrollListener() {
            @Override
            public void onMove() {
                // pageScale is 1/width, so a spring position of 720 px on a 480 px page gives
                // value 1.5; zero width leaves value untouched.
                if (pageScale > 0) setValueInt(scroller.xSpring.getPosition() * pageScale);
            }
            @Override
            public void onStop() {
                if (pageScale > 0) setValueInt(scroller.xSpring.getPosition() * pageScale);
            }
            @Override
            public void start() { }
        });
    }

    @Override
    public void addView(View child, int index, LayoutParams params) {
        super.addView(child, index, params);
    }

    public OnValueChangedListener getOnValueChangedListener() {
        return onValueChangedListener;
    }

    public OnVisibleIndexChangedListener getOnVisibleIndexChangedListener() { return onVisibleIndexChangedListener; }


    //--------------------------------
    // Settings
    //--------------------------------


    /** Returns the current position, including any transition offset. */
    public float getValue() {
        return value;
    }

    /**
     * Returns the index of the most visible child.
     */
    public int getVisibleIndex() {
        window.update();
        return window.index;
    }

    @Override
    protected void onLayout(boolean changed, int intLeft, int intTop, int intRight, int intBottom) {
        // Guards setValueInt and the stabilize loop from calling requestLayout while this pass is
        // running.
        inLayout = true;
        layoutRect.set(0, 0, intRight - intLeft, intBottom - intTop);
        // Advancing the scroller here can change value, so the child window is resolved only
        // afterwards.
        scroller.tick();
        window.resolveChildren();

        final int width = intRight - intLeft;
        // Hidden children sit one full width to the left of the panel, outside the visible area.
        final int hiddenX = -width;
        int childCount = getChildCount();

        scroller.xSpring.setContentSize(width * childCount);

        // Layout all the children, off-screen if necessary.
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;

            if (child == window.currentView) layoutChild(child, window.offset);
            else if (child == window.neighborView) layoutChild(child, window.neighborOffset);
            else child.layout(hiddenX, 0, 0, intBottom - intTop);
        }

        // Stabilizing ends only once a layout pass sees the scroller at rest.
        if (stabilizing && !scroller.isMoving()) stabilizing = false;
        inLayout = false;
    }

    @Override
    protected void onMeasure(int intWidthSpec, int intHeightSpec) {
        measuredSize.reset();
        childMeasurer.setSpecs(intWidthSpec, intHeightSpec);

        // Measure all the children for their predicted layout size.
        int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;

            childMeasurer.measureView(child);
            measuredSize.setFromView(child);
        }

        setMeasuredDimension(measuredSize.widthParam.size, measuredSize.heightParam.size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Width 0 gives pageScale 0, which disables the scroll listeners and makes settle jump
        // directly.
        pageScale = (w > 0) ? 1.0f / w : 0;
        scroller.ySpring.setExtent(h); // set page at current height
        scroller.ySpring.setContentSize(h);

        scroller.xSpring.setExtent(w); // set page at current width
        scroller.xSpring.setContentSize(w * getChildCount());
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        onValueChangedListener = listener;
    }

    public void setOnVisibleIndexChangedListener(OnVisibleIndexChangedListener onVisibleIndexChangedListener) {
        this.onVisibleIndexChangedListener = onVisibleIndexChangedListener;
    }

    /**
     * Sets the current position to the given value.
     */
    public void setValue(float value) {
        if (stabilizing) Log.i("Flipper", "in Stabilizing");
        // Settling first stops any running animation so it cannot overwrite the new value.
        scroller.settle();
        setValueInt(value);
        // The spring works in pixels, so value 2 on a 480 px page becomes position 960.
        scroller.xSpring.setPosition(value * getWidth());

    }

    void setValueInt(float value)  {
        final float prevValue = this.value;
        // Equal values return early, so listeners fire only on real changes.
        if (value == prevValue) return;
        // Index changes are detected by rounding, so moving from 0.4 to 0.6 reports a new index.
        final int prevIndex = Math.round(prevValue);
        this.value = value;

        if (!inLayout) requestLayout();
        if (onValueChangedListener != null) onValueChangedListener.onValueChanged(this.value);
        if (onVisibleIndexChangedListener != null && prevIndex != Math.round(this.value)) {
            onVisibleIndexChangedListener.onIndexChanged(getVisibleIndex());
        }
    }

    public boolean isStabilizing() {
        return stabilizing;
    }

    //--------------------------------
    // Actions
    //--------------------------------

    /** Moves to the current index if the position is between two children. */
    public void settle() {
        window.update();
        // An integer position already shows a single child, so nothing needs to move.
        if (window.offset == 0) return;

        if (pageScale > 0) {
            stabilizing = true;
            // Animates to the nearest page edge, e.g. value 1.3 on 480 px targets 480.
            scroller.animateTo(window.index * getWidth(), 0);
            postDelayed(stabilizeRunnable, 5);
            requestLayout();
        }
        else {
            // Without a known width there is nothing to animate, so the value snaps to the index.
            setValueInt(window.index);
        }
    }

    /** Set the given view's position based on the current state and offset. */
    private void layoutChild(View child, float offset) {
        pageRect.copyFrom(layoutRect);
        // An offset of -0.25 on a 480 px page shifts the child 120 px left.
        final int pLeft = Math.round(offset * pageRect.getWidth());
        pageRect.left += pLeft;
        pageRect.right += pLeft;
        pageRect.applyTo(child, null);
    }

    /**
     * Defines the current set of views that overlap the current position.
     */
    private class ChildWindow {

        /** The index of the current view. Math.round(value), clamped to the children range. */
        public int index;
        /** The offset of the current view from the current position. */
        public float offset;
        /** True when circular and the value is negative; the index may then go down to -1. */
        public boolean wrapped;

        /** The index of the neighbor view. Equal to index + 1 or index - 1. */
        public int neighborIndex;
        /** The offset of the neighbor view from the current position. */
        public float neighborOffset;

        /** If value is not an integer, this is the view to the left or right of the current view. */
        public View neighborView;

        /** This is the child used by the flipper to display a page. */
        public View currentView;

        /** Determines which children overlap the current offset. */
        public void update() {
            int childCount = Flipper.this.getChildCount();
            // Both indexes start at -1 so an empty flipper resolves to no views.
            neighborIndex = index = -1;
            wrapped = false;
            offset = 0;

            if (childCount <= 0) return;
            wrapped = circular && (value < 0);
            final int minIndex = (wrapped) ? -1 : 0;
            final int maxIndex = Math.max(0, childCount - 1);
            // Value 1.6 with three children gives index 2; value 7 clamps to index 2.
            index = Math.max(minIndex, Math.min(maxIndex, Math.round(value)));

            // If value is outside of the children range, don't show a second child.


            if (value > maxIndex || value < minIndex) return;

            // An integer value shows a single child.
            if (value == index) return;

            // Offset lies in [-0.5, 0.5]; its sign picks which neighbor slides in.
            offset = value - index;
            // If value is index + 0.00001, show the second view offset forward.
            // Likewise, if value is index - 0.00001, show the first view offset back.

            if (offset > 0) {
                if(index + 1<= maxIndex) neighborIndex = index + 1;
            }
            else {
                // Only index 0 and up are accepted here, so a wrapped index of -1 gets no
                // neighbor.
                if (index -1 >= 0) neighborIndex = index - 1;
            }

            // If neighbor index is within bounds, show an offset neighbor child.
            if (neighborIndex >= 0 && neighborIndex <= maxIndex) {
                // For value 1.3 the neighbor 2 gets offset -0.7, placing it to the right of the
                // current page.
                neighborOffset = value - neighborIndex;
            }
            else neighborIndex = -1;
        }

        public void resolveChildren() {
            update();
            // A wrapped index of -1 maps to no current view.
            currentView = index < 0 ? null : Flipper.this.getChildAt(index);
            neighborView = neighborIndex < 0 ? null : Flipper.this.getChildAt(neighborIndex);
        }
    }


    public interface OnVisibleIndexChangedListener {
        public void onIndexChanged(int index);
    }

    public interface OnValueChangedListener {
        public void onValueChanged(float value);
    }

}
