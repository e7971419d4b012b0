package app.util.anim;

import android.animation.TimeInterpolator;

/**
 * A value between two ends that follows a timer's position through a curve.
 */
public class ValueAnimation {

    private final float from;
    private final float to;
    private final TimedAnimator timer;
    private final TimeInterpolator curve;

    public ValueAnimation(float from, float to, TimedAnimator timer, TimeInterpolator curve) {
        this.from = from;
        this.to = to;
        this.timer = timer;
        this.curve = curve;
    }

    public TimedAnimator getTimer() {
        return timer;
    }

    /** The value at the timer's current position. */
    public float value() {
        return from + (to - from) * curve.getInterpolation(timer.position());
    }
}
