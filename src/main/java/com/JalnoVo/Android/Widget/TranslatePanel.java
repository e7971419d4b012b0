/*
 * Places each visible child over the panel's own rectangle, shifted by transX times the width and
 * transY times the height, and moves those fractions over time. Layout passes drive the animation:
 * onLayout steps both TransAnimations, and while either is unfinished it posts invalidator. Its
 * invalidate and requestLayout then bring the next onLayout about 25 ms later, and starting an
 * animation runs invalidator at once to begin that loop. While unsettled, onMeasure keeps the last
 * size instead of remeasuring children, and when both animations finish the stabilized listener
 * runs once.
 */
package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.JalnoVo.Android.Tools.Margins;
import com.JalnoVo.Android.Tools.MeasureSpecs;
import com.JalnoVo.Android.Tools.ParamSizes;

public class TranslatePanel extends ViewGroup
    {
    /**
     * Translation as fractions of the panel's size, written only through the animations'
     * applyValue.
     */
    private float transX;
    private float transY;
    /**
     * Schedules the next animation frame by forcing a redraw and a new layout pass.
     */
    private Runnable invalidator;
    private Rect dirtyRect;

    private ParamSizes sizer;
    private Margins bounds;
    private MeasureSpecs childMeasurer;

    private TransXAnimation transXAnimation;
    private TransYAnimation transYAnimation;

    /**
     * True when both animations had finished at the last layout; it starts true so the first
     * measure sizes the children.
     */
    private boolean settled;
    private util.func.AttachCallback stabilizedListener;

    public TranslatePanel(Context context)
        { this(context, null); }

    public TranslatePanel(Context context, AttributeSet attrs)
        { this(context, attrs, 0); }

    public TranslatePanel(Context context, AttributeSet attrs, int styleId)
        {
        super(context, attrs, styleId);

        settled = true;
        sizer = new ParamSizes(1, 1);
        childMeasurer = new MeasureSpecs();
        bounds = new Margins();

        invalidator = new Runnable()
            {
            @Override
            public void run()
                { invalidate(); requestLayout(); }
            };

        // Both start finished, because start equals end, so nothing moves until a translation is
        // set.
        transXAnimation = new TransXAnimation();
        transYAnimation = new TransYAnimation();
        }

    public float getTransX()
        { return transX; }

    public float getTransY()
        { return transY; }

    @Override
    protected void onLayout(
        boolean changed, int left, int top, int right, int bottom)
        {
        // Bounds start as the panel's own rectangle at its origin, before the shift.
        bounds.set(0, 0, right - left, bottom - top);

        // update internal animations; both are always stepped
        boolean wasSettled = settled;
        // Stepped in separate statements so the y animation still advances on passes where x is
        // unfinished; a combined && would skip it.
        boolean xSettled = transXAnimation.step();
        boolean ySettled = transYAnimation.step();
        settled = xSettled && ySettled;

        // shift the bounds by the translation fractions
        left = (int)(transX * bounds.getWidth());
        top = (int)(transY * bounds.getHeight());
        bounds.left += left;
        bounds.right += left;
        bounds.top += top;
        bounds.bottom += top;

        // layout children to delivered size
        int count = getChildCount();
        for (int ct = 0; ct < count; ct++)
            {
            View child = getChildAt(ct);
            if (child.getVisibility() != GONE)
                dirtyRect = bounds.layoutChild(child, dirtyRect);
            }

        // request another pass in a little bit
        if (!settled)
            postDelayed(invalidator, 25);

        // notify listener if settled
        if (!wasSettled && settled)
            notifyStabilized();
        }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec)
        {
        // During an animation children are not remeasured, and the size from the last settled
        // measure is reused.
        if (settled)
            {
            sizer.reset();
            childMeasurer.setSpecs(widthSpec, heightSpec);
            int count = getChildCount();
            for (int ct = 0; ct < count; ct++)
                {
                View child = getChildAt(ct);
                if (child.getVisibility() != GONE)
                    {
                    childMeasurer.measureView(child);
                    sizer.setFromView(child);
                    }
                }
            }
        setMeasuredDimension
            (sizer.widthParam.size, sizer.heightParam.size);
        }

    public void setStabilizedListener(util.func.AttachCallback acb)
        { stabilizedListener = acb; }

    /**
     * sets the horizontal translation, as a fraction of the width, at once
     */
    public void setTransX(float fraction)
        {
        // A zero duration applies the value in the constructor, and the animation finishes on the
        // next step.
        animateTransX(fraction, 0, null);
        }

    /**
     * sets the vertical translation, as a fraction of the height, at once
     */
    public void setTransY(float fraction)
        {
        animateTransY(fraction, 0, null);
        }

    ////////////////////
    // protected

    protected void notifyStabilized()
        {
        if (stabilizedListener != null)
            stabilizedListener.run();
        }

    /**
     * animates the horizontal translation to newXPos over millis
     */
    public void animateTransX
        (float newXPos, int millis, Interpolator interpolator)
        {
        // Replaces any running animation; the new one starts from the current transX, so an
        // interrupted move continues from where it is.
        transXAnimation =
            new TransXAnimation(newXPos, millis, interpolator);
        }

    /**
     * animates the vertical translation to newYPos over millis
     */
    public void animateTransY
        (float newYPos, int millis, Interpolator interpolator)
        {
        transYAnimation =
            new TransYAnimation(newYPos, millis, interpolator);
        }

    ////////////////////
    // inner classes

    private abstract class TransAnimation
        {
        protected TransAnimation
            (float start, float end, int millis, Interpolator interpolator)
            {
            from = start;
            to = end;

            // Equal ends make a finished animation that neither applies a value nor schedules a
            // pass, so step leaves the field as it is.
            if (start == end)
                {
                finished = true;
                return;
                }
            // A zero or negative duration jumps to the end value now, and endTime 0 makes the next
            // step finish.
            if (millis <= 0)
                {
                endTime = 0L;
                applyValue(end);
                }
            else
                {
                // The end time uses the animation clock, which step also reads, and a missing
                // interpolator becomes linear.
                endTime =
                    AnimationUtils.currentAnimationTimeMillis() + millis;
                this.interpolator = (interpolator == null) ?
                    new LinearInterpolator() : interpolator;
                invDuration = 1f / millis;

                range = to - from;
                }

            finished = false;
            // Starts the layout loop that calls step.
            invalidator.run();
            }

        protected abstract void applyValue(float frac);

        /**
         * advances the animation; true once it has finished
         */
        public boolean step()
            {
            if (finished)
                return true;
            else if (endTime <= 0L)
                finished = true;
            else
                {
                long current = AnimationUtils.currentAnimationTimeMillis();
                if (current >= endTime)
                    finished = true;
                else
                    {
                    long diff = (endTime - current);
                    // Fraction of time elapsed: with 200 ms and 50 ms left, pos is 1 - 50/200 =
                    // 0.75, and a linear interpolator from 0 to 1 applies 0.75.
                    float pos = 1f - (invDuration * diff);
                    applyValue(from + (interpolator.getInterpolation(pos) * range));
                    return false;
                    }
                }

            // Finishing always writes the exact end value, so the last timed frame's position does
            // not remain.
            applyValue(to);
            return true;
            }

        private float from;
        private float to;
        private long endTime;
        private float invDuration;
        private float range;
        /**
         * Overwritten by the constructor, which sets it on every path.
         */
        private boolean finished = true;
        private Interpolator interpolator;
        }

    private class TransYAnimation extends TransAnimation
        {
        /**
         * Inherited Constructor
         */
        public TransYAnimation()
            {
            super(TranslatePanel.this.transY, TranslatePanel.this.transY, 0, null);
            }

        /**
         * Inherited Constructor
         */
        public TransYAnimation
            (float end, int millis, Interpolator interpolator)
            {
            // Starts from the panel's current transY.
            super(TranslatePanel.this.transY, end, millis, interpolator);
            }

        /**
         * implements abstract
         */
        @Override
        protected void applyValue(float frac)
            {
            // Writes the panel's field directly; the following lines of onLayout use it.
            transY = frac;
            }
        }

    private class TransXAnimation extends TransAnimation
        {
        /**
         * Inherited Constructor
         */
        public TransXAnimation
            (float start, int millis, Interpolator interpolator)
            {
            // The first argument is the target; the start is always the panel's current transX.
            super(TranslatePanel.this.transX, start, millis, interpolator);
            }

        /**
         * implements abstract
         */
        @Override
        protected void applyValue(float frac)
            {
            transX = frac;
            }

        /**
         * null constructor stops any animation
         */
        public TransXAnimation()
            {
            super(TranslatePanel.this.transX, TranslatePanel.this.transX, 0, null);
            }

        }
    }
