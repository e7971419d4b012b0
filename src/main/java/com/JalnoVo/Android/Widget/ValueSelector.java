/*
 * A slider view that maps a float in the range 0 to maxValue onto the view width left after the
 * thumb, and draws a track, a bar filled up to the value, an end fill at the maximum, a secondary
 * ist bar and an optional text hint. Touch and DPAD keys drive a GestureScroller whose x position
 * in pixels holds the thumb. Each onDraw reads that position back through syncFromMotion into
 * normalizedValue (unclamped), seamlessValue (clamped) and value (snapped to step). Changes reach
 * the listener through ValueNotifier, which posts one Runnable per change to the UI queue. Until
 * onSizeChanged computes a positive pixelsPerUnit, drawing, keys and drags return early.
 */
package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ValueSelector extends View {
    /**
     * A callback that notifies clients when the value has been changed.
     */
    public interface ValueListener {
        /**
         * Notification that the value has changed.
         *
         * @param slider the ValueSelector whose value has changed
         * @param value  the current value
         * @param userTracking true if the change comes from user interaction
         * @param scrolling  true while the gesture scroller is still moving
         */
        void onValueChanged(ValueSelector slider, float value, boolean userTracking, boolean scrolling);
    }

    /**
     * Polled once per onDraw while set. A sample with a positive delay schedules the next redraw
     * after that many milliseconds; otherwise the provider is dropped after the frame.
     */
    public interface IstProvider {
        public IstSample getSample();
    }

    /**
     * Turns the snapped value into hint text; a null result draws no hint.
     */
    public interface HintFormatter {
        public String format(float value);
    }

    /**
     * One immutable reading for the ist bar: value sets its length, flag selects drawable level 1
     * instead of 0, and delay asks for the next poll.
     */
    public static class IstSample {
        public final float   value;
        public final int     delay;
        public final boolean flag;

        public IstSample(float value, int delay, boolean flag) {
            this.value = value;
            this.delay = delay;
            this.flag  = flag;
        }
    }

    // posts value changes to the listener
    private class ValueNotifier implements Runnable {
        float pendingValue;
        boolean pendingUserMoving;
        boolean lastAnimating;
        boolean delivered;    // set once this notifier has run

        /**
         * Called on the current notifier field, so its fields are the last posted triple. It posts
         * a fresh notifier instead of changing this one, so a runnable already queued keeps the
         * value it was posted with.
         */
        public void dispatch(float value, boolean userMoving, boolean critical) {
            if (valueListener == null) return;
            // Exact repeats of value, user flag and moving flag are skipped; the sentinel's NaN
            // never compares equal, so the first real value passes. While a moving update is still
            // undelivered, later moving updates are dropped, but a final non-moving value always
            // gets through.
            if (value == pendingValue && pendingUserMoving == userMoving && critical == lastAnimating) return;
            // do not overwrite our last scrolling value when it is not yet delivered
            if (lastAnimating && critical && !delivered)
                return;
            // spawn a new notifier
            notifier = new ValueNotifier();
            // The new notifier replaces the field, so the next dispatch compares against this
            // value and its delivered flag.
            notifier.pendingValue = value;
            notifier.pendingUserMoving = userMoving;
            notifier.lastAnimating = critical;
            ValueSelector.this.post(notifier);
        }

        /**
         * Runs on the UI thread through post, and marks itself delivered before the listener check
         * so the next moving update can be queued even with no listener.
         */
        @Override public void run() {
            delivered = true;
            if (valueListener == null) return;
            valueListener.onValueChanged(
                ValueSelector.this, pendingValue, pendingUserMoving, lastAnimating
            );
        }
    }

    private ValueListener  valueListener;
    private IstProvider    istProvider;
    private HintFormatter  hintProvider;
    /**
     * Latest posted notifier; starts as a delivered sentinel with a NaN value.
     */
    private ValueNotifier  notifier;

    /**
     * Upper end of the range; the lower end is fixed at 0.
     */
    private float maxValue;
    // thumb position in value units, not clamped
    private float normalizedValue;
    /**
     * seamlessValue snapped to step; this is what listeners and the hint receive.
     */
    private float value;
    private float step;
    private float istValue;
    private boolean istCritical;

    // pixels per one abstract unit.
    private float pixelsPerUnit;
    /**
     * normalizedValue clamped to the range without snapping; used to place the scroller again
     * after a resize or a max change.
     */
    private float seamlessValue = 0;

    private Drawable thumbDrawable;
    private Drawable linealDrawable;
    private Drawable valueBarDrawable;
    private Drawable valueFillDrawable;
    /**
     * Unlike the four drawables before it, no default resource is loaded for this one.
     */
    private Drawable istBarDrawable;
    private Animation istAnimation;

    private int viewWidth;
    private int viewHeight;
    /**
     * Vertical span of the track, centred in the view; the bars and the hint box share it.
     */
    private int valueTop;
    private int valueBottom;
    private int linealWidth;
    private int linealHeight;
    private int thumbWidth;
    private int thumbHeight;


    private TextPaint hintPaint;
    private boolean showHint;
    private boolean hintOnLeft;
    private Rect     hintBounds;
    private int      hintColorLeft;
    private int      hintColorRight;
    /**
     * Offset from valueTop to the text baseline that centres the font box inside the track.
     */
    private int      hintBaseline;

    /**
     * Only its x axis feeds the value; every y position handed to it is 0.
     */
    private GestureScroller controller;
    private boolean userMoving = false;
    private boolean invalidatePending = false;
    /**
     * Number of DPAD presses since the last key-up or failed nudge; it grows the unstepped key
     * increment.
     */
    private int     keyStepCount = 0;

    public ValueSelector(Context context) {
        this(context, null);
    }

    public ValueSelector(Context context, AttributeSet attrs) {
        this(context, attrs, AttrIds.valueSelectorStyle);
    }

    public ValueSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // read settings from the styled attributes
        TypedArray params = context.obtainStyledAttributes(
                attrs, StyleableAttributes.ValueSelector, AttrIds.valueSelectorStyle, defStyle);

        // Defaults are a range of 0 to 1, a start of 0.5, step 0 (no snapping) and no hint.
        // maxValue is read first because snapToStep below clamps to it.
        this.maxValue = params.getFloat(StyleableAttributes.ValueSelector_maxValue, 1.0f);
        this.seamlessValue = params.getFloat(StyleableAttributes.ValueSelector_value, 0.5f);
        this.step = params.getFloat(StyleableAttributes.ValueSelector_step, 0);
        this.showHint = params.getBoolean(StyleableAttributes.ValueSelector_showHint, false);
        this.thumbDrawable = params.getDrawable(StyleableAttributes.ValueSelector_slider);
        this.linealDrawable = params.getDrawable(StyleableAttributes.ValueSelector_lineal);
        this.valueBarDrawable = params.getDrawable(StyleableAttributes.ValueSelector_valueBar);
        this.valueFillDrawable = params.getDrawable(StyleableAttributes.ValueSelector_valueFill);
        this.istBarDrawable = params.getDrawable(StyleableAttributes.ValueSelector_istBar);
        this.linealHeight = (int)params.getDimension(StyleableAttributes.ValueSelector_linealHeight, 0.0f);
        this.hintColorLeft = params.getColor(StyleableAttributes.ValueSelector_hintColorLeft, 0xff000000);
        this.hintColorRight= params.getColor(StyleableAttributes.ValueSelector_hintColorRight, 0xffdddddd);
        Resources resources = context.getResources();
        // Default drawables are loaded only outside the layout editor.
        if (resources != null && !isInEditMode()) {
            if (thumbDrawable  == null) thumbDrawable    = resources.getDrawable(DrawableRes.valueselector_thumb);
            if (linealDrawable  == null) linealDrawable   = resources.getDrawable(DrawableRes.valueselector_lineal);
            if (valueBarDrawable  == null) valueBarDrawable = resources.getDrawable(DrawableRes.valueselector_valuebar);
            if (valueFillDrawable == null) valueFillDrawable = resources.getDrawable(DrawableRes.valueselector_valuefill);
        }
        // In the editor the drawables may be null, so heights fall back to at least 20 px and the
        // widths stay 0.
        if (!isInEditMode()) {
            this.linealWidth     = linealDrawable.getMinimumWidth();
            this.linealHeight    = Math.max(linealHeight, linealDrawable.getMinimumHeight());
            this.thumbWidth      = thumbDrawable.getMinimumWidth();
            this.thumbHeight     = thumbDrawable.getMinimumHeight();
        } else {
            this.linealHeight = Math.max(20, this.linealHeight);
            this.thumbHeight  = Math.max(20, this.thumbHeight);
        }

        // value is snapped while normalizedValue keeps the raw attribute: a value of 0.37 with
        // step 0.1 gives round(3.7) = 4, so value 0.4.
        this.value      = this.snapToStep(this.seamlessValue, step);
        this.normalizedValue = this.seamlessValue;

        params.recycle();

        // Created after the thumb sizes are known, since they are handed to both springs.
        this.controller = new GestureScroller(context);
        this.controller.setListener(controllerCallback);
        this.controller.xSpring.setItemSize(this.thumbWidth);
        this.controller.ySpring.setItemSize(this.thumbHeight);

        // Sentinel: delivered and NaN, so the first dispatch is filtered neither as a repeat nor
        // as an undelivered scroll.
        this.notifier = new ValueNotifier();
        this.notifier.delivered = true;
        this.notifier.pendingValue = Float.NaN;

        initHintPaint();
    }

    /**
     * Builds the paint once and only while hints are on; setShowHint calls it again so turning
     * hints on later still creates it.
     */
    private void initHintPaint() {
        if (this.showHint && hintPaint == null) {
            hintPaint   = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            hintPaint.density  = getResources().getDisplayMetrics().density;
            hintPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            hintPaint.setColor(0xff000000);
            hintBounds = new Rect();
            hintPaint.setTextSize(linealHeight * 0.6666667f);
            Paint.FontMetrics fm  = hintPaint.getFontMetrics();
            // Centres the font box in the track: with linealHeight 30, fm.top -16 and fm.bottom 4,
            // the baseline is 0.5*(30-20)+16 = 21.
            hintBaseline    = (int)(0.5f * ( (float)linealHeight - (fm.bottom - fm.top) ) - fm.top);
        }
    }

    /**
     * Truncates toward zero; 0.5 units at 300 px per unit gives 150, the thumb's left edge.
     */
    private int valueToPixel(float value) {
        return (int)((value) * pixelsPerUnit);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (linealDrawable == null) {
            return;
        }
        viewWidth  = w;
        viewHeight = h;
        this.controller.settle();
        controller.xSpring.setExtent(w);
        controller.ySpring.setExtent(h);
        // recalculate scroller simulation
        pixelsPerUnit = maxValue > 0.0f ? (viewWidth - thumbWidth) / (maxValue) : 0.0f;
        // Repositions from seamlessValue, so a resize keeps the value rather than the old pixel
        // position.
        controller.xSpring.setPosition(seamlessValue*pixelsPerUnit);

        // Height 48 with a track of 20 gives top 14 and bottom 34.
        valueTop    = (viewHeight - this.linealHeight) / 2;
        valueBottom = linealHeight + valueTop;
        linealDrawable.setBounds(0, valueTop, viewWidth, valueBottom);
    }

    /**
     * The thumb follows the unclamped normalizedValue, so it can move past either end, while the
     * bars use the snapped value.
     */
    private void updateThumbBounds() {
        if (pixelsPerUnit <= 0.0) return;
        int valuePixels = valueToPixel(this.normalizedValue);
        this.thumbDrawable.setBounds(valuePixels, 0, valuePixels+thumbWidth, viewHeight);
        int barPixels = valueToPixel(this.value);
        // The bar ends at the thumb's centre: value 0.5 at 300 px per unit with a 20 px thumb
        // gives 0 to 160, and the fill covers 160 to the view width.
        Rect bounds = new Rect(0, valueTop, barPixels + thumbWidth / 2, linealHeight + valueTop);
        this.valueBarDrawable.setBounds(bounds);
        bounds.left = bounds.right;
        bounds.right= viewWidth;
        this.valueFillDrawable.setBounds(bounds);

        // compute the draw bounds of our hint
        if (this.showHint) {
            // In the lower half of the range (max 10, value 5 counts) the hint box runs from the
            // thumb's right edge to half a thumb before the end, right-aligned; otherwise it runs
            // from half a thumb in to the thumb's left edge, left-aligned.
            this.hintOnLeft = (this.value <= maxValue/2);
            if (this.hintOnLeft) {
                hintPaint.setTextAlign(Paint.Align.RIGHT);
                hintPaint.setColor(this.hintColorRight);
                hintBounds.set(valuePixels + thumbWidth, valueTop, viewWidth - thumbWidth/2, valueBottom);
            } else {
                hintPaint.setTextAlign(Paint.Align.LEFT);
                hintPaint.setColor(this.hintColorLeft);
                hintBounds.set(thumbWidth/2, valueTop, valuePixels, valueBottom);
            }
        }
    }

    /**
     * Same geometry as the value bar, using istValue; onDraw calls it only when istValue is
     * positive.
     */
    private void updateIstBounds() {
        int valuePixels = valueToPixel(this.istValue);
        Rect bounds = new Rect(0, valueTop, valuePixels + thumbWidth / 2, linealHeight + valueTop);
        this.istBarDrawable.setBounds(bounds);
    }

    /**
     * Advances the scroller and derives the three value fields from its x position: x 330 at 300
     * px per unit with max 1 gives normalized 1.1, seamless 1.0 and value 1.0. The scroller's
     * moving state is passed on as the listener's scrolling flag.
     */
    private void syncFromMotion() {
        if (pixelsPerUnit <= 0.0) return;
        controller.tick();
        this.normalizedValue     = controller.xSpring.getPosition() / pixelsPerUnit;
        this.seamlessValue      = Math.max(0, Math.min(maxValue, this.normalizedValue));
        this.value              = snapToStep( seamlessValue, step);
        notifier.dispatch(this.value, userMoving, controller.isMoving());
    }

    /**
     * Keeps ancestors from intercepting touches during a drag, and releases them on up or cancel.
     */
    private void setMoving(boolean moving) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(moving);
        }
    }

    @Override protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (thumbDrawable != null) {
            if (thumbDrawable.isStateful()) {
                this.thumbDrawable.setState(this.getDrawableState());
            }
        }
    }

    public HintFormatter getHintProvider() {
        return hintProvider;
    }

    public Animation getIstAnimation() {
        return this.istAnimation;
    }

    public float getIstValue() {
        return this.istValue;
    }

    public float getMaxValue() {
        return this.maxValue;
    }

    /**
     * Raw scroller x in pixels, not units; 0 before layout.
     */
    public float getMotionValue() {
        return pixelsPerUnit <= 0.0 ? 0 : controller.xSpring.getPosition();
    }

    public float getSeamlessValue() {
        return seamlessValue;
    }

    // Return the increment step size
    public float getStep() {
        return step;
    }

    public float getValue() {
        return value;
    }

    public boolean isUserMoving() {
        return userMoving;
    }

    /**
     * Drawing also advances the scroller, so each frame moves the value; frames come from
     * scheduleInvalidate and from ist sample delays.
     */
    @Override protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (linealDrawable == null) {
            return;
        }

        // The track is drawn before the pixel check, so it shows even while pixelsPerUnit is not
        // positive.
        linealDrawable.draw(canvas);
        if (pixelsPerUnit <= 0.0) {
            return;
        }

        // Sync must precede the bounds update, which reads the fields it sets.
        syncFromMotion();
        updateThumbBounds();

        int delay=0;
        if (this.istProvider != null) {
            IstSample sample = istProvider.getSample();
            if (sample != null) {
                delay = sample.delay;
                istCritical = sample.flag;
                istValue = sample.value;
            } else {
                istValue = 0.0f;
            }
        }

        try {
            // The bar shows only above zero, and the end fill only once seamlessValue reaches the
            // max.
            if (seamlessValue > 0f) {
                this.valueBarDrawable.draw(canvas);
            }
            if (this.seamlessValue >= maxValue) {
                this.valueFillDrawable.draw(canvas);
            }
            if (this.istValue > 0f) {
                updateIstBounds();
                // Level 1 marks a critical ist value, level 0 a normal one.
                this.istBarDrawable.setLevel(
                        this.istCritical ? 1 : 0
                );
                this.istBarDrawable.draw(canvas);
            }
        } catch (Exception ex) {  }

        this.thumbDrawable.draw(canvas);

        // Without a positive delay the provider is released after this frame and istValue keeps
        // its last sample.
        if (delay > 0) {
            postInvalidateDelayed(delay);
        } else {
            this.istProvider = null;
        }


        // hint rendering
        if (showHint) {
            String text;
            if (hintProvider != null) {
                text = hintProvider.format(value);
            } else {
                text = Float.toString(value);
            }
            hintPaint.drawableState = getDrawableState();
            int x = hintOnLeft ? hintBounds.right : hintBounds.left;
            // Equals valueTop plus hintBaseline, placing the text on the centred baseline.
            int middle = (viewHeight - linealHeight) / 2 + hintBaseline;
            // Text is cut with an ellipsis to the hint box width.
            if (text != null)
                canvas.drawText(TextUtils.ellipsize(text, hintPaint, hintBounds.width(), TextUtils.TruncateAt.END).toString(), x, middle, hintPaint);
        }
    }

    /**
     * With step above 0 each press moves one step. Without a step the increment grows by one
     * pixel's worth per press: at 300 px per unit the third press moves 3/300 units.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        int sign;
        if (!isEnabled() || pixelsPerUnit <= 0.0) {
            return super.onKeyDown(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
            sign = -1;
        else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
            sign = 1;
        else
            return super.onKeyDown(keyCode, event);
        float delta = step;
        if (delta <= 0.0)
            delta = (float)(keyStepCount + 1) * (1.0f / pixelsPerUnit);
        keyStepCount++;
        // At an end of the range the nudge fails, the count resets and the key falls through to
        // the parent.
        if (nudgeValue(delta * (float)sign))
            return true;
        keyStepCount = 0;
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Consumes the release only when a press was counted, matching a handled key-down.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (keyStepCount >= 1) {
                keyStepCount = 0;
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Asks for the track's minimum width and the thumb's height.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(this.linealWidth, widthMeasureSpec),
            resolveSize(this.thumbHeight, heightMeasureSpec));
    }

    /**
     * SavedState.value carries maxValue and istValue carries the snapped value. setMaxValue runs
     * last; when the max differs it recomputes pixelsPerUnit and repositions the scroller from the
     * restored seamlessValue.
     */
    @Override protected void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.superState);
        this.value = ss.istValue;
        this.step = ss.step;
        this.seamlessValue = ss.seamlessValue;
        setMaxValue(ss.value);
    }

    @Override protected Parcelable onSaveInstanceState() {
        SavedState ss = new SavedState();
        ss.superState = super.onSaveInstanceState();
        ss.value      = this.maxValue;
        ss.istValue   = this.value;
        ss.step       = this.step;
        ss.seamlessValue = this.seamlessValue;
        return ss;
    }

    /**
     * Returns false for a zero delta or when clamping leaves the value unchanged, such as any
     * positive delta at seamless 1 with max 1. Changes made here are flagged as user input.
     */
    private boolean nudgeValue(float delta) {
        if (delta == 0.0f) return false;
        float newValue =
            Math.max(0, Math.min(maxValue, this.seamlessValue + delta));
        if (newValue == this.seamlessValue)
            return false;
        setValueInternal(newValue, true, false);
        return true;
    }

    /**
     * Centres the thumb under the finger: a touch at x 160 with a 20 px thumb jumps to 150.
     */
    private void startDrag(float x) {
        if (pixelsPerUnit <= 0.0) return;
        this.userMoving = true;
        controller.jumpTo(x - thumbWidth/2, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        // A move marks user input before the scroller sees the event.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            this.userMoving = true;
        }
        controller.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                setMoving(true);
                startDrag(event.getX());
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                setPressed(false);
                setMoving(false);
                invalidate();
                // Snaps to the step on release unless the scroller is still moving; the scroller's
                // onStop covers that case.
                settleValue();
                break;
        }

        return true;
    }

    /**
     * Re-posts itself while the scroller moves, giving a frame about every 25 ms of motion.
     */
    private Runnable invalidateRunnable = new Runnable() {
        @Override public void run() {
            invalidatePending = false;

            invalidate();
            if (controller.isMoving()) {
                scheduleInvalidate();
            }
        }
    };

    private void scheduleInvalidate() {
        if (invalidatePending) return;
        super.postDelayed(invalidateRunnable, 25);
    }

    /**
     * Movement schedules frames and a stop snaps the value to its step.
     */
    private GestureScroller.ScrollListener controllerCallback  = new GestureScroller.ScrollListener() {
        @Override public void start() {
        }

        @Override public void onMove() {
            scheduleInvalidate();
        }


        @Override public void onStop() {
            settleValue();
        }
    };

    // animate the thumb onto the snapped value
    private void settleValue() {
        // Acts only with a positive step, a value off the step and an idle scroller; value 0.4 at
        // 300 px per unit animates to pixel 120.
        if (this.step <= 0.0) return;
        if (this.value == this.seamlessValue) return;
        if (this.controller.isMoving()) return;
        this.controller.animateTo(this.value*this.pixelsPerUnit, 0.0f);
    }

    /**
     * Clamps, then rounds to the nearest multiple of the step: max 1, step 0.25 and 0.6 give
     * round(2.4) = 2, so 0.5.
     */
    private float snapToStep(float value, float step) {
        float newValue = Math.max(0, Math.min(maxValue, value));
        if (this.step <= 0.0)
            return newValue;
        int newPosition = Math.round(newValue / this.step);
        return this.step * (float)newPosition;
    }

    public void setHintProvider(HintFormatter provider) {
        this.hintProvider = provider;
    }

    public void setIstAnimation(Animation istAnimation) {
        this.istAnimation = istAnimation;
    }

    /**
     * Redraws only while the ist bar is visible.
     */
    public void setIstIstCritical(boolean istCritical) {
        if (this.istCritical == istCritical) return;
        this.istCritical = istCritical;
        if (this.istValue > 0.0f) {
            invalidate();
        }
    }

    /**
     * Clears any provider first, even when the value is unchanged.
     */
    public void setIstValue(float istValue) {
        // if we used an IstProvider, remove it. Else our istValue would be updated on any draw.
        this.istProvider = null;
        // now the real update
        if (this.istValue == istValue) return;
        this.istValue = istValue;
        updateThumbBounds();
        invalidate();
    }

    /**
     * A null provider also zeroes istValue, hiding the bar.
     */
    public void setIstValueProvider(IstProvider istProvider) {
        if (this.istProvider == istProvider) return;
        this.istProvider = istProvider;
        if (this.istProvider == null) {
            this.istValue = 0.0f;
        }
        invalidate();
    }

    /**
     * Before the first layout viewWidth is 0, so the result is not positive and drawing stays off
     * until onSizeChanged.
     */
    public void setMaxValue(float maxValue) {
        if (this.maxValue == maxValue) return;
        this.maxValue = maxValue;
        pixelsPerUnit = maxValue > 0.0f ? (viewWidth - thumbWidth) / (maxValue) : 0.0f;
        controller.xSpring.setPosition(seamlessValue*pixelsPerUnit);
        updateThumbBounds();
        invalidate();
    }

    /**
     * Register a callback to be invoked when the value changes.
     *
     * @param l the callback to invoke
     */
    public void setOnValueSelectorChangeListener(ValueListener l) {
        this.valueListener = l;
    }

    public void setShowHint(boolean showHint) {
        if (this.showHint == showHint) return;
        this.showHint = showHint;
        initHintPaint();
        invalidate();
    }

    /**
     * Sets the step the value snaps to; 0 or less means no snapping.
     * @param step step size
     */
    public void setStep(float step) {
        if (this.step == step) return;
        this.step = step;
        setValueInternal(this.seamlessValue, false, false);
    }

    /**
     * Sets the current value. The value is clamped
     * between 0 and the maximum value.
     *
     * @see #setMaxValue(float)
     */
    public void setValue(float value) {
        setValueInternal(value, false, false);
    }

    /**
     * Clamps and snaps, returning when neither form changed. A move inside one step repositions
     * the thumb without a callback: with step 0.1, going from 0.41 to 0.43 keeps value 0.4.
     */
    private void setValueInternal(float value, boolean userMoving, boolean critical) {
        this.userMoving = userMoving;

        value = Math.max(0, Math.min(maxValue, value));
        float newV = snapToStep( value, step);
        boolean valueChanged  = this.value != newV;
        boolean topChanged    = this.seamlessValue != value;

        if (!(valueChanged || topChanged)) return;

        this.normalizedValue = value;
        this.seamlessValue  = value;
        this.value = newV;
        // The scroller is settled, then after the listener is notified it jumps to the new pixel
        // position, so the next syncFromMotion reads the same value back.
        if (topChanged)
            this.controller.settle();
        if (valueChanged)
            notifier.dispatch(this.value, userMoving, critical);
        if (topChanged)
            this.controller.jumpTo(this.seamlessValue*pixelsPerUnit, 0.0f);
    }

    /**
     * Four floats then the parent state, read back in the order they are written.
     */
    private static class SavedState implements Parcelable {
        float value;
        float istValue;
        float step;
        float seamlessValue;

        Parcelable superState;

        public SavedState() {
        }

        private SavedState(Parcel in) {
            this.value = in.readFloat();
            this.istValue = in.readFloat();
            this.step    = in.readFloat();
            this.seamlessValue = in.readFloat();
            this.superState = in.readParcelable(null);
        }

        @Override public int describeContents() {
            return 0;
        }

        @Override public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(this.value);
            dest.writeFloat(this.istValue);
            dest.writeFloat(this.step);
            dest.writeFloat(this.seamlessValue);
            dest.writeParcelable(this.superState, flags);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Each call creates its own DecimalFormat with pattern "#", printing whole numbers only, so
     * 2.6 becomes 3.
     */
    public static HintFormatter defaultHintFormatter() {
        return new HintFormatter() {
                NumberFormat numberFormat = new DecimalFormat("#");
                @Override public String format(float value) {
                    return numberFormat.format(value);
                }
            };
    }
}
