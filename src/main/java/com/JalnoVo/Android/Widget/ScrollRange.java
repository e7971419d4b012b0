package com.JalnoVo.Android.Widget;

/**
 * The geometry of a scroll bar thumb on one axis, in pixels: the visible extent, its offset
 * within the whole range, and how far the content is pulled past its start or end.
 */
public class ScrollRange {

    private float offset;
    private float extent;
    private float range;
    private float start;
    private float end;

    public void set(float offset, float extent, float range) {
        this.offset = offset;
        this.extent = extent;
        this.range = range;
    }

    public void setOverscroll(float start, float end) {
        this.start = start;
        this.end = end;
    }

    public float getOffset() {
        return offset;
    }

    public float getExtent() {
        return extent;
    }

    public float getRange() {
        return range;
    }

    /** How far the content is pulled past its start. */
    public float getStart() {
        return start;
    }

    /** How far the content is pulled past its end. */
    public float getEnd() {
        return end;
    }
}
