/*
 * Lets one layout routine serve both orientations by storing sizes in axis order. On the
 * horizontal axis, width and height keep their meaning; on the vertical axis they are swapped, so
 * width holds the main-axis extent. IntSize and FloatSize records come from per-axis free-list
 * pools. inPool marks a record as holding view order, and the coordinate conversions swap the
 * fields through recycle, which swaps only on the vertical axis. Callers return records with
 * recycleSelf, while layoutChild, pairOf and Pair map axis-ordered values back onto views.
 */
package com.JalnoVo.Android.Tools;

import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import com.JalnoVo.Android.Widget.Dimension;

public abstract class Axis {
    public static final Axis HORIZONTAL = new HorizontalAxis();
    public static final Axis VERTICAL = new VerticalAxis();
    public final boolean horizontal;
    public Axis opposite;

    /**
     * Each Axis has its own pools, and recycleSelf returns a record to the pool of the axis that
     * created it.
     */
    private final Pool<IntSize> intPool = new Pool<>(new Factory<IntSize>() {
        @Override
        public IntSize create() {
            return new IntSize();
        }
    });

    public class IntSize extends PoolItem {
        public int width;
        public int height;

        /**
         * Turns a layout-params size into a child measure spec. A positive size becomes EXACTLY
         * that size, and a parent with no size gives an UNSPECIFIED zero. WRAP_CONTENT may grow up
         * to the parent's size, MATCH_PARENT inherits the parent's size and mode, and a size of
         * exactly 0 gives 0. For example, a child size of 120 gives EXACTLY 120 whatever the
         * parent is.
         */
        private int toMeasureSpec(int parentSpecSize, int parentSpecMode, int childSize) {
            if (childSize > 0) return MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY);
            if (parentSpecSize <= 0) return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

            int parentSize = parentSpecSize;
            if (childSize == ViewGroup.LayoutParams.WRAP_CONTENT) {
                // Child wants to wrap content
                // Child can only be as large as parent allows
                return MeasureSpec.makeMeasureSpec(parentSize, MeasureSpec.AT_MOST);
            } else if (childSize == ViewGroup.LayoutParams.MATCH_PARENT) {
                // Child wants to be our size
                return MeasureSpec.makeMeasureSpec(parentSize, parentSpecMode);
            } else return 0;
        }

        @Override
        protected void swapValues() {
            int t = width;
            width = height;
            height = t;
        }

        /**
         * Takes a fresh record from the same pool and carries over inPool, so the copy stays in
         * the same order as the source.
         */
        public IntSize copy() {
            IntSize copy = intPool.acquire();
            copy.width = width;
            copy.height = height;
            copy.inPool = inPool;
            return copy;
        }

        /**
         * Keeps only the MeasureSpec mode of each field, which is the form capTo compares its
         * constraint against.
         */
        public IntSize copyWithModes() {
            IntSize copy = copy();
            copy.width = MeasureSpec.getMode(copy.width);
            copy.height = MeasureSpec.getMode(copy.height);
            return copy;
        }

        public IntSize copyWithSizes() {
            IntSize copy = copy();
            copy.width = MeasureSpec.getSize(copy.width);
            copy.height = MeasureSpec.getSize(copy.height);
            return copy;
        }

        public final void recycleSelf() {
            intPool.release(this);
        }

        /**
         * Swaps the fields without touching inPool, whereas toAxisCoordinates and
         * toViewCoordinates keep the flag in step.
         */
        public void swap() {
            int t = width;
            width = height;
            height = t;
        }

        @Override
        public String toString() {
            // The x/y labels mark view order, and the u/v labels mark axis order.
            if (inPool) return "x=" + width + "/y=" + height;
            else return "u=" + width + "/v=" + height;
        }

        private IntSize() {
        }

        private int withSize(int spec, int mode) {
            return MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(spec), mode);
        }

        /**
         * Keeps each field's size and replaces its mode. For example, with mode EXACTLY, AT_MOST
         * 300 becomes EXACTLY 300.
         */
        public void setSpecs(int mode) {
            width = withSize(width, mode);
            height = withSize(height, mode);
        }

        /**
         * lp.width and lp.height are in view order, so the record is switched to view order first.
         * It is switched back only if it started in axis order, and its fields then hold measure
         * specs.
         */
        public void applyLayoutParams(ViewGroup.LayoutParams lp) {
            if (lp == null) return;
            boolean wasInPool = inPool;
            toViewCoordinates();

            width = toMeasureSpec(MeasureSpec.getSize(width),
                    MeasureSpec.getMode(width), lp.width);
            height = toMeasureSpec(MeasureSpec.getSize(height),
                    MeasureSpec.getMode(height), lp.height);

            if (!wasInPool) toAxisCoordinates();
        }

        public void capTo(IntSize parent, IntSize constraint) {
            width = resolveSpec(width, parent.width, constraint.width);
            height = resolveSpec(height, parent.height, constraint.height);
        }

        /**
         * thisSpec is compared with mode constants. EXACTLY takes the parent value, AT_MOST takes
         * the smaller of parent and target, and anything else takes the larger. With parent 300
         * and target 200 these give 300, 200 and 300.
         */
        private int resolveSpec(int target, int parentSpec, int thisSpec) {
            if (thisSpec == MeasureSpec.EXACTLY) return parentSpec;
            if (thisSpec == MeasureSpec.AT_MOST) return Math.min(parentSpec, target);
            return Math.max(parentSpec, target);
        }
    }

    public class FloatSize extends PoolItem {
        public float width;
        public float height;

        @Override
        protected void swapValues() {
            float t = width;
            width = height;
            height = t;
        }

        public final void recycleSelf() {
            floatPool.release(this);
        }

        @Override
        public String toString() {
            if (inPool) return "x=" + width + "/y=" + height;
            else return "u=" + width + "/v=" + height;
        }

        private FloatSize() {
        }
    }

    private static class VerticalAxis extends Axis {
        public VerticalAxis() {
            super(false);
        }

        @Override
        protected void recycle(PoolItem item) {
            // Swapping is its own inverse, so the same call converts in either direction.
            item.swapValues();
        }

        @Override
        public int mainSize(View view) {
            return view.getMeasuredHeight();
        }

        @Override
        public int crossSize(View view) {
            return view.getMeasuredWidth();
        }

        /**
         * Arguments arrive in axis order with the main-axis start first, so on this axis the first
         * value is the top edge.
         */
        @Override
        public void layoutChild(View child, int top, int left, int bottom, int right) {
            child.layout(left, top, right, bottom);
        }

        @Override
        public boolean isBefore(float lhs, float rhs) {
            return rhs > lhs;
        }
    }

    private static class HorizontalAxis extends Axis {
        public HorizontalAxis() {
            super(true);
        }

        @Override
        public void layoutChild(View child, int left, int top, int right, int bottom) {
            child.layout(left, top, right, bottom);
        }

        @Override
        public int mainSize(View view) {
            return view.getMeasuredWidth();
        }

        @Override
        public int crossSize(View view) {
            return view.getMeasuredHeight();
        }

        @Override
        protected void recycle(PoolItem item) {
            // Do nothing
        }

        @Override
        public boolean isBefore(float lhs, float rhs) {
            return lhs < rhs;
        }
    }

    /**
     * inPool true means the fields are in view order, with width being the view's width; false
     * means axis order. Both conversions do nothing when the record is already in the target
     * order.
     */
    public abstract class PoolItem {
        protected boolean inPool;
        protected PoolItem nextItem;

        protected PoolItem() {
        }

        protected abstract void swapValues();

        public final void toAxisCoordinates() {
            if (!inPool) return;
            recycle(this);
            inPool = false;
        }

        public final void toViewCoordinates() {
            if (inPool) return;
            recycle(this);
            inPool = true;
        }
    }

    protected Axis(boolean horizontal) {
        this.horizontal = horizontal;
    }

    protected abstract void recycle(PoolItem item);

    public abstract int mainSize(View view);

    public abstract int crossSize(View view);

    public abstract void layoutChild(View child, int left, int top, int right, int bottom);

    /**
     * Extracts this axis's part of a Gravity value and shifts it down, so both axes return values
     * in the same low bits. For example, Gravity.TOP on the vertical axis gives 0x30 >> 4 = 3.
     */
    public int startOf(int draw) {
        return (horizontal) ?
                (draw & Gravity.HORIZONTAL_GRAVITY_MASK) >> Gravity.AXIS_X_SHIFT
                : (draw & Gravity.VERTICAL_GRAVITY_MASK) >> Gravity.AXIS_Y_SHIFT;
    }

    public IntSize measureView(View child) {
        return obtainIntSize(child.getMeasuredWidth(), child.getMeasuredHeight(), true);
    }

    public abstract boolean isBefore(float lhs, float rhs);

    /**
     * Only 1 selects vertical; every other value gives horizontal.
     */
    public static Axis forFlag(int orientation) {
        return (orientation == 1) ? VERTICAL : HORIZONTAL;
    }

    public int axisIndex() {
        return (horizontal) ? 0 : 1;
    }

    public IntSize measureSize(Dimension size) {
        if (size == null) return null;
        return obtainIntSize((int) size.width, (int) size.height, true);
    }

    /**
     * Leaves inPool false, as acquire or a fresh record sets it, so the values are taken as
     * already being in axis order.
     */
    public IntSize obtainIntSize(int w, int h) {
        IntSize out = intPool.acquire();
        out.width = w;
        out.height = h;
        return out;
    }

    /**
     * Treats w and h as view order. With done true they are converted to axis order at once;
     * otherwise the record stays in view order.
     */
    public IntSize obtainIntSize(int w, int h, boolean done) {
        IntSize out = intPool.acquire();
        out.width = w;
        out.height = h;
        out.inPool = true;
        if (done) {
            out.toAxisCoordinates();
        }
        return out;
    }

    public FloatSize obtainFloatSize(float w, float h, boolean done) {
        FloatSize out = floatPool.acquire();
        out.width = w;
        out.height = h;
        out.inPool = true;
        if (done) {
            out.toAxisCoordinates();
        }
        return out;
    }

    private final Pool<FloatSize> floatPool = new Pool<>(new Factory<FloatSize>() {
        @Override
        public FloatSize create() {
            return new FloatSize();
        }
    });

    public <T> Pair<T> pairOf(T lhs, T rhs) {
        // On the vertical axis, ReversedPair stores the arguments crosswise, so lhs lands in
        // second and rhs in first.
        Pair<T> pair = (horizontal) ? new Pair<T>() : new ReversedPair<T>();
        pair.setFirst(lhs);
        pair.setSecond(rhs);
        return pair;
    }

    public static class Pair<T> {
        public T first;
        public T second;

        public void setFirst(T first) {
            this.first = first;
        }

        public void setSecond(T second) {
            this.second = second;
        }
    }

    private static class ReversedPair<T> extends Pair<T> {
        @Override
        public void setFirst(T first) {
            this.second = first;
        }

        @Override
        public void setSecond(T second) {
            this.first = second;
        }
    }

    static {
        HORIZONTAL.opposite = VERTICAL;
        VERTICAL.opposite = HORIZONTAL;
    }

    private class Pool<V extends PoolItem> {
        private Factory<V> factory;
        private V head;

        public Pool(Factory<V> factory) {
            this.factory = factory;
        }

        /**
         * Pushes the record onto a singly linked free list. Its values stay until a later acquire
         * hands it out and the caller overwrites them.
         */
        public void release(V item) {
            synchronized (this) {
                item.nextItem = head;
                head = item;
            }
        }

        /**
         * Pops the most recently released record, or creates one when the list is empty. inPool is
         * reset to false, so callers set the order they need.
         */
        public V acquire() {
            synchronized (this) {
                if (head == null) return factory.create();

                PoolItem result = head;
                //noinspection unchecked
                head = (V) head.nextItem;
                result.nextItem = null;
                result.inPool = false;

                //noinspection unchecked
                return (V) result;
            }
        }
    }

    /**
     * Passes raw layout sizes through, so MATCH_PARENT and WRAP_CONTENT arrive as their negative
     * constants.
     */
    public IntSize measureLayoutParams(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return obtainIntSize(lp.width, lp.height, true);
    }

    /**
     * The measured size is kept in view order while any MATCH_PARENT dimension is raised to at
     * least the constraint's matching dimension. Only then is it converted to axis order. For
     * example, a MATCH_PARENT width measured at 80 inside a constraint 200 wide becomes 200.
     */
    public IntSize measureWithin(View child, IntSize constraint) {
        IntSize childSize = obtainIntSize(child.getMeasuredWidth(),
                child.getMeasuredHeight(), false);
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if ((lp != null) && (constraint != null) && (lp.width == ViewGroup.LayoutParams.MATCH_PARENT
                || lp.height == ViewGroup.LayoutParams.MATCH_PARENT)) {
            // copy keeps the constraint's order, so toViewCoordinates lines it up with the child's
            // fields before comparing. The copy is recycled right after the comparison.
            IntSize alt = constraint.copy();
            alt.toViewCoordinates();
            if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                childSize.width = Math.max(childSize.width, alt.width);
            }
            if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                childSize.height = Math.max(childSize.height, alt.height);
            }
            alt.recycleSelf();
        }
        childSize.toAxisCoordinates();
        return childSize;
    }

    /**
     * Only the sizes are kept; the spec modes are dropped.
     */
    public IntSize measureSpecs(int widthSpec, int heightSpec) {
        return obtainIntSize(MeasureSpec.getSize(widthSpec),
                MeasureSpec.getSize(heightSpec), true);
    }

    private interface Factory<V extends PoolItem> {
        V create();
    }
}
