package com.JalnoVo.Android.Widget;

/**
 * A position on one scroll axis, with the range it may take: content larger than the visible
 * extent scrolls over [0, content - extent], smaller content stays centred (at a negative
 * position); an item (a thumb, a splitter) smaller than the extent moves over [0, extent - item].
 */
public class ScrollPosition {

    private float position;
    private float extent;
    private float contentSize;
    private float itemSize;

    public ScrollPosition(float position) {
        this.position = position;
    }

    public float getPosition() {
        return position;
    }

    public void setPosition(float position) {
        this.position = position;
    }

    /** Moves the position by delta, kept within the range. */
    public void offset(float delta) {
        position = clamp(position + delta);
    }

    public float getExtent() {
        return extent;
    }

    public void setExtent(float extent) {
        this.extent = extent;
    }

    public float getContentSize() {
        return contentSize;
    }

    public void setContentSize(float contentSize) {
        this.contentSize = contentSize;
    }

    public void setItemSize(float itemSize) {
        this.itemSize = itemSize;
    }

    public float getMin() {
        if (itemSize > 0) return 0f;
        return Math.min(0f, (contentSize - extent) / 2f);
    }

    public float getMax() {
        if (itemSize > 0) return Math.max(0f, extent - itemSize);
        float room = contentSize - extent;
        return room >= 0 ? room : room / 2f;
    }

    /** The position cannot move: the range is a single point. */
    public boolean isFixed() {
        return getMax() <= getMin();
    }

    /** Brings the position back into the range. */
    public void clampOffset() {
        position = clamp(position);
    }

    public float clamp(float value) {
        return Math.max(getMin(), Math.min(getMax(), value));
    }
}
