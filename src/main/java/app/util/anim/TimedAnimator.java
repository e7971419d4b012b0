package app.util.anim;

/**
 * Moves a position between 0 (state false) and 1 (state true) at constant speed, taking the
 * duration for the whole way. Times are animation times in ms; setTime tells the current one.
 */
public class TimedAnimator {

    private final long duration;
    private boolean state;
    private float startPosition;
    private long startTime;
    private long now;

    public TimedAnimator(long duration) {
        this.duration = duration;
    }

    /** The state the position moves to (or rests at). */
    public boolean getState() {
        return state;
    }

    /** Jumps to the state without animation. */
    public void setState(boolean state, long now) {
        this.state = state;
        this.startPosition = state ? 1f : 0f;
        this.startTime = now;
        this.now = now;
    }

    /** Moves from the current position towards the state. */
    public void animateTo(boolean state, long now) {
        this.startPosition = positionAt(now);
        this.startTime = now;
        this.state = state;
        this.now = now;
    }

    /** Starts the whole way from the other end towards the state at the given start time. */
    public void restart(boolean state, long start) {
        this.state = state;
        this.startPosition = state ? 0f : 1f;
        this.startTime = start;
        this.now = start;
    }

    /** Sets the current time and gives the position then. */
    public float setTime(long now) {
        this.now = now;
        return position();
    }

    /** The position at the last time set. */
    public float position() {
        return positionAt(now);
    }

    public boolean isRunning() {
        return position() != (state ? 1f : 0f);
    }

    public boolean isAtStart() {
        return position() == 0f;
    }

    private float positionAt(long time) {
        float end = state ? 1f : 0f;
        if (duration <= 0) return end;
        float moved = Math.max(0, time - startTime) / (float) duration;
        return state ? Math.min(end, startPosition + moved) : Math.max(end, startPosition - moved);
    }
}
