package com.JalnoVo.Android.Widget;

/**
 * A value that moves to its target over a set time, easing out: after setTarget with animation
 * it runs from where it stands to the target, and update(time) brings it to the given moment.
 */
public class EasedValue {

    private float value;
    private float target;
    private float from;
    private long startTime;
    private int duration;
    private float ease = 1.0f;
    private boolean animating;
    private boolean active;

    /**
     * @param duration the time of a move in ms
     * @param ease the exponent of the ease-out curve; 1 moves at an even pace
     */
    public void setTiming(int duration, float ease) {
        this.duration = Math.max(0, duration);
        this.ease = ease;
    }

    /**
     * Sets a new target; returns whether anything changed. Without animation (or without a
     * duration) the value takes the target at once.
     */
    public boolean setTarget(float target, boolean animated, long now) {
        if (target == this.target && (animating || value == target)) return false;
        this.target = target;
        if (!animated || duration <= 0) {
            value = target;
            animating = false;
        } else {
            from = value;
            startTime = now;
            animating = true;
        }
        return true;
    }

    /** Sets value and target at once, ending a move. */
    public void setValue(float value) {
        this.value = value;
        this.target = value;
        animating = false;
    }

    /** While active (a finger moves it) the value is set directly and never eased. */
    public void setActive(boolean active) {
        this.active = active;
        if (active) animating = false;
    }

    /** Brings the value to the given moment of its move. */
    public void update(long now) {
        if (!animating || active) return;
        float t = (now - startTime) / (float) duration;
        if (t >= 1f) {
            value = target;
            animating = false;
            return;
        }
        if (t < 0f) t = 0f;
        float eased = 1f - (float) Math.pow(1f - t, ease);
        value = from + (target - from) * eased;
    }

    public float getValue() {
        return value;
    }

    public float getTarget() {
        return target;
    }

    public boolean isAnimating() {
        return animating;
    }
}
