package app.util.anim;

/**
 * Two animations on one timer: the first gives the value while the timer moves towards state
 * true, the second while it moves back.
 */
public class PairAnimator {

    private final ValueAnimation forward;
    private final ValueAnimation backward;

    public PairAnimator(ValueAnimation forward, ValueAnimation backward) {
        this.forward = forward;
        this.backward = backward;
    }

    public float value() {
        return forward.getTimer().getState() ? forward.value() : backward.value();
    }
}
