package com.JalnoVo.Android.Widget;

/**
 * A width and a height in pixels, not yet rounded.
 */
public class Dimension {
    public float width;
    public float height;

    public Dimension() {
    }

    public Dimension(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
