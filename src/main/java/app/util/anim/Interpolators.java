package app.util.anim;

import android.animation.TimeInterpolator;

/**
 * Curves for {@link ValueAnimation}: each maps a position 0..1 to a progress 0..1.
 */
public final class Interpolators {

    private Interpolators() {
    }

    /** Slow start and end. */
    public static class Ease implements TimeInterpolator {
        @Override
        public float getInterpolation(float t) {
            return t * t * (3 - 2 * t);
        }
    }

    /** Fast start, slowing down (quadratic). */
    public static class Decelerate implements TimeInterpolator {
        @Override
        public float getInterpolation(float t) {
            return 1 - (1 - t) * (1 - t);
        }
    }

    /** For sizes: quick at first, easing into the end. */
    public static class ScaleCurve implements TimeInterpolator {
        @Override
        public float getInterpolation(float t) {
            return (float) Math.sin(t * Math.PI / 2);
        }
    }

    /** For transparency: even. */
    public static class AlphaCurve implements TimeInterpolator {
        @Override
        public float getInterpolation(float t) {
            return t;
        }
    }
}
