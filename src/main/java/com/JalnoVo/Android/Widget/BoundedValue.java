package com.JalnoVo.Android.Widget;

/**
 * A value kept within its limits.
 */
public class BoundedValue {

    private float value;
    private float min;
    private float max;

    public void setLimits(float min, float max) {
        this.min = min;
        this.max = Math.max(min, max);
        value = clamp(value);
    }

    public float clamp(float v) {
        return Math.max(min, Math.min(max, v));
    }

    public void setValue(float value) {
        this.value = clamp(value);
    }

    public float getValue() {
        return value;
    }
}
