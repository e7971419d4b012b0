package core.app.common.anim;

import android.view.animation.Interpolator;

/**
 * A slide that starts fast and comes softly to rest (cubic ease-out).
 */
public class SlideInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float t) {
        float u = 1f - t;
        return 1f - u * u * u;
    }
}
