package com.JalnoVo.Android.Widget;

/**
 * Zoom helpers for the zooming viewers.
 */
public final class ZoomSupport {

    private ZoomSupport() {
    }

    /** The current zoom with its limits. */
    public static class ZoomLimits {
        public float zoom;
        public float minZoom;
        public float maxZoom;

        /**
         * Multiplies the zoom by the wanted factor, kept within the limits.
         * @return the factor actually applied (1 for no change, 0 while no zoom is set)
         */
        public float applyScale(float wantScale) {
            if (zoom <= 0) return 0f;
            float newZoom = Math.max(minZoom, Math.min(maxZoom, zoom * wantScale));
            float applied = newZoom / zoom;
            zoom = newZoom;
            return applied;
        }
    }
}
