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
    private float end;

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
        return Math.min(0f, (contentSize - extent) / 2f) - margin;
    }

    public float getMax() {
        if (itemSize > 0) return Math.max(0f, extent - itemSize);
        float room = contentSize - extent;
        return (room >= 0 ? room : room / 2f) + margin;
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

    /**
     * Places the leading edge of the content at the given point of the view (the position
     * becomes -edge), not kept within the range.
     */
    public void setEdge(float edge) {
        position = -edge;
    }

    /**
     * Takes over the whole state of another position (a nested container following its list).
     * @return whether anything changed
     */
    public boolean updateFrom(ScrollPosition other) {
        boolean changed = position != other.position || extent != other.extent
                || contentSize != other.contentSize || itemSize != other.itemSize || end != other.end;
        position = other.position;
        extent = other.extent;
        contentSize = other.contentSize;
        itemSize = other.itemSize;
        end = other.end;
        return changed;
    }

    /** How far the content reaches past the far end, as a nested container last set it. */
    public float getEnd() {
        return end;
    }

    public void setEnd(float end) {
        this.end = end;
    }

    /** With keepAbove set, a position below the given lower bound is moved up to it. */
    public void moveTo(float lowerBound, boolean keepAbove) {
        if (keepAbove && position < lowerBound) position = lowerBound;
    }

    /** The same axis counted in list items, for the scroll bar of a list view. */
    public final Model model = new Model();

    /** Number of items in the list. */
    public void setTotal(int total) {
        model.total = total;
        model.changed();
    }

    /** Number of items visible, in parts of items. */
    public void setLeading(float leading) {
        model.leading = leading;
        model.changed();
    }

    /** Index of the first visible item, in parts of items. */
    public void setStart(float start) {
        model.start = start;
        model.changed();
    }

    /** Item counts of a list axis: total, visible and first visible; thumbs follow them. */
    public static class Model {
        float total;
        float leading;
        float start;
        private final java.util.ArrayList<java.lang.ref.WeakReference<ThumbListener>> thumbs =
                new java.util.ArrayList<java.lang.ref.WeakReference<ThumbListener>>();

        void changed() {
            for (java.util.Iterator<java.lang.ref.WeakReference<ThumbListener>> it = thumbs.iterator(); it.hasNext(); ) {
                ThumbListener thumb = it.next().get();
                if (thumb == null) it.remove();
                else thumb.refresh();
            }
        }

        /** A scroll bar thumb in pixels of the view, kept up to date with the model. */
        public class ThumbListener extends ScrollRange {
            private float viewSize;

            public ThumbListener() {
                thumbs.add(new java.lang.ref.WeakReference<ThumbListener>(this));
            }

            /** The view is now viewSize pixels long. */
            public void update(float viewSize) {
                this.viewSize = viewSize;
                refresh();
            }

            void refresh() {
                float scale = total > 0 ? viewSize / total : 0;
                set(start * scale, leading * scale, total * scale);
            }
        }
    }

    // Live view of this position for a scroll bar: offset, extent and range read straight from it.
    public final Thumb thumb = new Thumb();

    private float margin;
    private float limit;
    private float gravity;

    public class Thumb extends ScrollRange {
        @Override
        public float getOffset() {
            return position;
        }

        @Override
        public float getExtent() {
            return extent;
        }

        @Override
        public float getRange() {
            return Math.max(contentSize, limit);
        }
    }

    /**
     * The visible size, one page.
     */
    public float getPageSize() {
        return extent;
    }

    /**
     * Room allowed past both ends (move mode scrolls the moved item past the list's ends).
     */
    public void setMargin(float margin) {
        this.margin = margin;
    }

    public float getMargin() {
        return margin;
    }

    /**
     * The whole range a moved item may travel, in pixels.
     */
    public void setLimit(float limit) {
        this.limit = limit;
    }

    public float getLimit() {
        return limit;
    }

    /**
     * Sets the content size; while not dragging, the position is brought back into range.
     */
    public void resize(float contentSize, boolean dragging) {
        this.contentSize = contentSize;
        if (!dragging) clampOffset();
    }

    /**
     * Places content smaller than the view: 0 at the start, 0.5 centred, 1 at the end. An empty
     * list goes to the start.
     */
    public void setGravity(float gravity, boolean empty) {
        this.gravity = empty ? 0f : gravity;
        float room = extent - contentSize;
        if (room > 0f) position = -room * this.gravity;
    }

    /**
     * A scroll position counted in units (items): the view and content sizes are given in
     * pixels and units, the offset stays in pixels.
     */
    public class ScaleRange {
        private float unitSize;

        public ScaleRange(float unitSize) {
            this.unitSize = unitSize;
            setItemSize(0f);
        }

        public ScrollPosition getScroll() {
            return ScrollPosition.this;
        }

        public void setUnitSize(float unitSize) {
            float count = getContentSize();
            this.unitSize = unitSize;
            contentSize = count * unitSize;
        }

        public float getUnitSize() {
            return unitSize;
        }

        public float getOffset() {
            return position;
        }

        public float getViewSize() {
            return extent;
        }

        public void setViewSize(float viewSize) {
            extent = viewSize;
        }

        public float getContentSize() {
            return contentSize / unitSize;
        }

        public void setContentSize(float units) {
            contentSize = units * unitSize;
        }

        public int getCount() {
            return (int) Math.ceil(contentSize / unitSize);
        }

        public int getFirstIndex() {
            return Math.max(0, (int) Math.floor(position / unitSize));
        }

        // Exclusive end of the visible units.
        public int getLastIndex() {
            return Math.max(0, Math.min(getCount(), (int) Math.ceil((position + extent) / unitSize)));
        }

        // The offset change that centres the unit at index.
        public float scrollToCenter(int index) {
            return index * unitSize + (unitSize - extent) / 2f - position;
        }

        // The smallest offset change that shows the unit at index whole; 0 when it is visible.
        public float scrollToShow(int index) {
            float start = index * unitSize;
            if (start < position) return start - position;
            if (start + unitSize > position + extent) return start + unitSize - position - extent;
            return 0f;
        }

        // Whether the unit at value, widened by margin units on both sides, is not wholly visible.
        public boolean needsScroll(float value, float margin) {
            float start = (value - margin) * unitSize;
            float end = (value + 1f + margin) * unitSize;
            return start < position || end > position + extent;
        }
    }
}
