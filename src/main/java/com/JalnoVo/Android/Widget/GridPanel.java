/*
 * Lays out the visible children as equal square cells in a grid, with a gap between cells and
 * around the outer edges, filling either row by row or column by column depending on the
 * orientation. CellSizes holds the shared cell size and gap; onMeasure derives from them how many
 * cells fit along the available extent and the resulting total size, and onLayout places each
 * child at the position a RowCursor or ColumnCursor walks to. When a multi-pointer touch ends, the
 * scale reported by TouchTracker goes to zoomBy, which asks the current CellResizer for a
 * permitted factor before rescaling CellSizes and requesting a new layout.
 */
package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.JalnoVo.Android.Tools.Axis;
import com.JalnoVo.Android.Tools.Axis.IntSize;

/**
 * Generic layout for equal, square cells; cells are added in the order they
 * appear - vertically or horizontally.
 * With pinch zoom, the cell size can be adjusted.
 *
 */
public class GridPanel extends ViewGroup {

    /**
     * Shared by measuring, layout, zooming and FixedResizer, which reads the float cell size to
     * compute its clamped factor.
     */
    private CellSizes cellSizes = new CellSizes();
    private Axis orientation;
    private CellResizer cellResizer;
    private RowCursor rowCursor;
    private ColumnCursor columnCursor;
    private TouchTracker touchTracker;
    /**
     * When true, scaleBy leaves the gap untouched and only the cell size follows the zoom.
     */
    private boolean gapFix = false;
    /**
     * When true, leftover width beyond the packed cells is spread over the gaps in onLayout, and
     * onMeasure enlarges the height to match.
     */
    private boolean gapExpandable = true;

    /**
     * Used whenever no resizer is set; because isResizable is false, zoomBy and zoomTo return
     * false at once.
     */
    private CellResizer defaultResizer = new CellResizer() {

        @Override
        public boolean isResizable() { return false; }

        @Override
        public float scaleFor(float size) { return 1; }

        @Override
        public void onCellSizeChanged(int visibleCellSize) {}
    };

    /**
     * Keeps float sizes so repeated zoom steps accumulate without rounding loss, while the
     * truncated int copies are what measuring and layout use as pixels.
     */
    private class CellSizes {

        private int cellSize = 128;     // default
        private int gap = 10;

        private float cellSizeF = cellSize;
        private float gapF = gap;

        /**
         * A gap sits before the first cell, between cells and after the last one, hence count + 1
         * gaps: 3 cells of 128 with gap 10 give 384 + 40 = 424; zero or fewer cells need no space.
         */
        private int totalSize(int count) {
            if (count < 1) return 0;
            return cellSize * count + gap * (count + 1);
        }

        /**
         * Clamps the cell to at least 1 and the gap to at least 0 before truncating to ints.
         */
        public void setSizes(float cellSize, float gap) {
            this.cellSizeF = Math.max(1, cellSize);
            this.gapF = Math.max(0, gap);
            this.cellSize = Math.max(1, (int) cellSizeF);
            this.gap = Math.max(0, (int) gapF);
        }

        /**
         * Tries to adjust the cell sizes to a new size.
         *
         * @param size size of the cell; limit: at least 1, and 1 pixel = one screen pixel
         * @return true if anything changed
         */
        public boolean scaleBy(float size) {

            // Example: cellSizeF 128, gapF 10, size 192 gives gapF 15 and cell 192, returning
            // true; if the float moves but both truncated ints stay the same, false is returned
            // even though cellSizeF was updated.
            size = Math.max(1, size);
            if (size == cellSizeF) return false;

            boolean changed = false;

            // calculate the new gap and round to full screen pixels
            if (!gapFix) {
                // Scales the gap by the same ratio as the cell; this must use the old cellSizeF,
                // which is overwritten only afterwards.
                gapF = (gapF * size) / cellSizeF;
                final int newGap = (int) gapF;
                changed |= newGap != gap;
                this.gap = newGap;
            }

            this.cellSizeF = size;
            final int newSize = Math.max(1, (int)cellSizeF);
            changed |= newSize != cellSize;
            cellSize = newSize;
            return changed;
        }

        /**
         * Width 424 with cell 128 and gap 10 gives (424 - 10) / 138 = 3; the result is at least 1,
         * so one cell is placed even when it doesn't fit, and callers can divide by it.
         */
        public int countFor(int width) {
            return Math.max(1, (width - this.gap) / (this.cellSize + this.gap));
        }


    }

    /**
     * Row-major walk: x runs across the columns and wraps to the next y; rows is stored but not
     * used by this advance.
     */
    private class RowCursor {

        public int columns;
        public int rows;
        public int x, y;

        public void advance() {
            x++;
            if (x >= columns) {
                x = 0;
                y++;
            }
        }

        public void reset(int columns, int rows) {
            this.columns = columns;
            this.rows = rows;
            x = 0; y = 0;
        }
    }

    /**
     * Column-major walk: with 2 rows it yields (0,0), (0,1), (1,0), (1,1) and so on.
     */
    private class ColumnCursor extends RowCursor {

        public void advance() {
            y++;
            if (y >= rows) {
                y = 0;
                x++;
            }
        }

    }

    /**
     * Returns the currently chosen cursor.
     *
     * @return rowCursor or columnCursor.
     */
    private RowCursor getCellEnum() {

        // Each cursor is created on first use and reused, since onLayout resets it before every
        // pass.
        if (orientation.horizontal) {
            if (rowCursor == null) {
                rowCursor = new RowCursor();
            }
            return rowCursor;
        }
        if (columnCursor == null) {
            columnCursor = new ColumnCursor();
        }
        return columnCursor;
    }

    /** FixedResizer limits zooming to a range of cell sizes. */
    public abstract class FixedResizer implements CellResizer {

        /**
         * Stored in pixels, after any dp conversion done in the constructor.
         */
        public final float minCellSize, maxCellSize;
        private boolean resizable;

        /**
         * Starts a FixedResizer.
         *
         * @param minCellSize Lower limit of the cell size in dp or pixels (depending on the dp property).
         * @param maxCellSize Upper limit of the cell size in dp or pixels.
         * @param dp True, dp is used.
         */
        public FixedResizer(float minCellSize, float maxCellSize, boolean dp) {

            if (dp) {
                final float density = getResources().getDisplayMetrics().density;
                minCellSize *= density;
                maxCellSize *= density;
            }

            this.maxCellSize = maxCellSize;
            this.minCellSize = minCellSize;
            // Zooming is allowed only for a non-empty range with a positive maximum.
            resizable = minCellSize < maxCellSize && maxCellSize > 0 & maxCellSize > 0;
        }

        @Override
        public boolean isResizable() {
            return resizable;
        }

        /**
         * Applies the requested ratio to the current float size, clamps the result to the limits
         * scaled by factor and returns it as a ratio: min 64, max 256, current 128 and ratio 3
         * give 384, clamped to 256, so 2; at a limit or when not resizable it returns 1, which
         * zoomBy treats as no change.
         */
        protected final float clampScale(float size, float factor) {

            if (!resizable) return 1;

            size = Math.max(factor * minCellSize, cellSizes.cellSizeF * size);
            size = Math.min(maxCellSize * factor, size);

            if (size == cellSizes.cellSizeF) {
                return 1;
            }
            return size / cellSizes.cellSizeF;
        }


        @Override
        public float scaleFor(float size) {
            return clampScale(size, 1);
        }
    }

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    public GridPanel(Context ctx) {
        this(ctx, null);
    }

    public GridPanel(Context ctx, AttributeSet attrs) {
        // Falls back to the gridPanelStyle theme attribute as default style.
        this(ctx, attrs, AttrIds.gridPanelStyle);
    }

    public GridPanel(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);

        final TypedArray xmlFields = ctx.obtainStyledAttributes(attrs,
                StyleableAttributes.GridPanel, defStyle, 0);

        // Without XML values, the current 128 and 10 pixel defaults stay.
        cellSizes.setSizes(
                xmlFields.getDimensionPixelSize(StyleableAttributes.GridPanel_cellSize, cellSizes.cellSize),
                xmlFields.getDimensionPixelSize(StyleableAttributes.GridPanel_gap, cellSizes.gap)
        );

        orientation = Axis.forFlag(xmlFields.getInt(StyleableAttributes.GridPanel_android_orientation, 0));
        gapExpandable = xmlFields.getBoolean(StyleableAttributes.GridPanel_gapExpandable, gapExpandable);
        gapFix = xmlFields.getBoolean(StyleableAttributes.GridPanel_gapFix, gapFix);
        xmlFields.recycle();

        // A new panel does not zoom until a resizer is set.
        this.cellResizer = defaultResizer;
        touchTracker = new TouchTracker();
    }


    // -------------------------------------------------------------------------
    // Output
    // -------------------------------------------------------------------------

    /** @return the currently defined CellResizer itself. */
    public CellResizer getCellResizer() {
        return cellResizer;
    }

    /** @return the "real" cell size. */
    public float getCellSize() {
        // The unrounded size; layout uses the truncated int.
        return cellSizes.cellSizeF;
    }

    /** @return the set orientation of the child views. */
    public int getOrientation() {
        return this.orientation.axisIndex();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only a second pointer going down is intercepted, so single-finger touches still reach
        // the children while a pinch is taken over by onTouchEvent.
        return touchTracker.track(ev) == MotionEvent.ACTION_POINTER_DOWN && touchTracker.getPointerCount() > 1;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        final int count = getChildCount();

        // Only children that are not GONE occupy cells.
        int fullCount = 0;
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            if (view.getVisibility() == View.GONE) continue;
            fullCount++;
        }

        if (fullCount < 1) return;  // nothing more to layout ...

        // determin the gap depending on the (possible) extra width
        final IntSize availableSize = this.orientation.obtainIntSize(right - left, bottom - top, true);
        // width becomes cells per line and height the number of lines, rounded up: 7 children with
        // 3 per line give 2 plus 1, so 3 lines.
        IntSize possibleCount = availableSize.copy();
        possibleCount.width = cellSizes.countFor(possibleCount.width);
        possibleCount.height = fullCount / possibleCount.width;
        if (fullCount % possibleCount.width > 0) {
            possibleCount.height++;
        }

        float gap = cellSizes.gap;

        if (gapExpandable) {

            // Leftover space is split over columns + 1 gaps: available 450 and totalSize 424 leave
            // 26, so the gap grows from 10 to 16.5.
            final int extra = Math.max(0, availableSize.width - cellSizes.totalSize(possibleCount.width));
            gap += extra / (float)(possibleCount.width + 1);
        }

        // relocate all child views according to the possible with and layout
        possibleCount.toViewCoordinates();
        // The counts are converted back to view coordinates before the cursor uses them, so x and
        // y match the view axes.
        final RowCursor at = getCellEnum();
        at.reset(possibleCount.width, possibleCount.height);

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;

            // Each cell starts one gap in, plus its index times cell + gap: x = 2 with cell 128
            // and gap 16.5 gives 305.5, truncated to 305.
            final int childLeft = (int)(at.x* (cellSizes.cellSize + gap) + gap);
            final int childTop = (int) (at.y * (cellSizes.cellSize + gap) + gap);

            child.layout(childLeft, childTop, childLeft + cellSizes.cellSize,
                    childTop + cellSizes.cellSize);
            at.advance();
        }

        // Each IntSize obtained or copied here is released through recycleSelf before returning,
        // as in onMeasure.
        availableSize.recycleSelf();
        possibleCount.recycleSelf();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final IntSize available = this.orientation.obtainIntSize(
                widthMeasureSpec, heightMeasureSpec, true);

        // measure the children
        int cellSpec = MeasureSpec.makeMeasureSpec(cellSizes.cellSize,
                MeasureSpec.EXACTLY);

        final int childCount = getChildCount();
        int fullCount = 0;

        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;

            try {
                // Every child is measured to exactly the cell size in both directions; a child
                // whose measure throws is logged and still counted.
                child.measure(cellSpec , cellSpec );
            } catch (Exception e) {
                Log.e(VIEW_LOG_TAG, "measure", e);
            }
            fullCount++;
        }

        if (fullCount < 1) {
            setMeasuredDimension(0, 0);     // nothing to show
            available.recycleSelf();
            return;
        }

        // determine space (and gap)
        final IntSize modes = available.copyWithModes();
        final IntSize sizes = available.copyWithSizes();
        final IntSize measured = sizes.copy();

        // With an unconstrained width but a constrained height, the sizes are swapped so that the
        // cell count comes from the height, then swapped back.
        final boolean horizontal = modes.width == MeasureSpec.UNSPECIFIED
                && modes.height != MeasureSpec.UNSPECIFIED;
        if (horizontal) {
            measured.swap();
        }

        final int columns = cellSizes.countFor(measured.width);
        int rows = fullCount / columns;
        if (fullCount % columns > 0) {
            ++rows;
        }

        measured.width = cellSizes.totalSize(columns);
        measured.height = cellSizes.totalSize(rows);

        if (horizontal) {
            measured.swap();
        }

        final int old = measured.width;
        measured.capTo(sizes, modes);
        // Width gained by capping to the spec widens each of the columns + 1 gaps, and layout uses
        // the same gap vertically, so the height grows by the same per-gap amount over rows + 1
        // gaps: extra 26 with 3 columns and 3 rows adds ceil(26 / 4 * 4) = 26.
        final int extra = Math.max(0, measured.width - old);
        if (gapExpandable && extra > 0) {
            measured.height += (int) Math.ceil((float) extra / (columns + 1) * (rows + 1));
        }

        sizes.toViewCoordinates();
        modes.toViewCoordinates();
        measured.toViewCoordinates();

        setMeasuredDimension(measured.width, measured.height);
        available.recycleSelf();
        modes.recycleSelf();
        sizes.recycleSelf();
        measured.recycleSelf();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = touchTracker.track(event);

        switch (action) {
            case MotionEvent.ACTION_UP:
                // Lifting a multi-pointer touch ends a pinch and applies the scale gathered so
                // far.
                if (touchTracker.getPointerCount() > 1) {
                    zoomBy(touchTracker.scale);
                    return true;
                }
                return false;

            case MotionEvent.ACTION_DOWN:
                // Claiming ACTION_DOWN keeps the rest of the gesture coming to this view.
                return true;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (touchTracker.getPointerCount() > 1) {
                    // Stops the parent from taking over the touch stream while two fingers are
                    // down.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
        }
        return super.onTouchEvent(event);
    }

    // -------------------------------------------------------------------------
    // Screen updates
    // -------------------------------------------------------------------------

    /**
     * Tries to scale the cells by the given factor.
     *
     * @param size Scale factor for the cell size.
     * @return True if the size has changed.
     */
    public boolean zoomBy(float size) {

        // A factor of 1 or below zero means no change; it is checked again after the resizer,
        // which returns 1 when clamped or not resizable.
        if (size <= 0 || size == 1) return false;
        if (!cellResizer.isResizable()) return false;
        size = cellResizer.scaleFor(size);
        if (size <= 0 || size == 1) return false;

        final float oldCellSize = cellSizes.cellSizeF;
        // scaleBy expects an absolute size, so the factor is multiplied by the current float size;
        // listeners hear of it only when the pixel size changed, while the return value compares
        // the float sizes.
        if (this.cellSizes.scaleBy(size * this.cellSizes.cellSizeF)) {
            requestLayout();
            cellResizer.onCellSizeChanged(cellSizes.cellSize);
        }

        return oldCellSize != cellSizes.cellSizeF;
    }

    public void setCellResizer(CellResizer resizer) {

        if (resizer == cellResizer) return;

        // null means no zooming; the second check avoids notifying again when the default is
        // already in place.
        if (resizer == null) {
            // keine Skalierung bitte
            resizer = defaultResizer;
            if (cellResizer == resizer) return;
        }

        cellResizer = resizer;

        // Reapplying the current size lets the new resizer clamp it into its own range; if that
        // changes the size it has already been notified, otherwise it is told the current size
        // here.
        if (zoomTo(cellSizes.cellSizeF)) {
            return;
        }

        // falls nicht skaliert wurde - alle benachrichtigen
        cellResizer.onCellSizeChanged(cellSizes.cellSize);
    }

    public void setGapExpandable(boolean gapExpandable) {
        if (this.gapExpandable == gapExpandable) return;
        this.gapExpandable = gapExpandable;
        requestLayout();
    }

    public void setGapFix(boolean gapFix) {
        // Only affects later scaleBy calls and requests no layout.
        this.gapFix = gapFix;
    }

    /**
     * Adjusts the orientation of the cell.
     *
     * @param orientation See {@link android.widget.LinearLayout}.
     */
    public void setOrientation(int orientation) {

        final Axis newOrientation = Axis.forFlag(orientation);

        if (this.orientation == newOrientation) return;
        this.orientation = newOrientation;
        requestLayout();
    }

    /**
     * Calculates the zoom distance based on the desired absolute size.
     * Sizes below 1 count as 1.
     *
     * @param size Desired absolute size.
     * @return true if the size has been adjusted.
     *
     * @see #zoomBy(float)
     */
    public boolean zoomTo(float size) {
        if (!cellResizer.isResizable()) return false;
        size = Math.max(1, size);
        // The ratio of desired to current size goes to the resizer: size 200 at current 128 is
        // 1.5625, which a FixedResizer with max 160 turns into 1.25.
        final float factor = cellResizer.scaleFor(size / cellSizes.cellSizeF);
        if (factor <= 0 || factor == 1) return false;
        boolean changed = cellSizes.scaleBy(factor * cellSizes.cellSizeF);
        if (changed) {
            requestLayout();
            cellResizer.onCellSizeChanged(cellSizes.cellSize);
        }
        return changed;
    }

    /**
     * Provides a generic recommendation for the size of the cells.
     */
    public interface CellResizer {

        /** true, if the zoom size makes sense for this etc. */
        boolean isResizable();

        /** return scale factor for relative size */
        float scaleFor(float scaleFactor);

        /**
         * Receives the truncated pixel cell size after a change, or the current size when this
         * resizer was just set.
         */
        void onCellSizeChanged(int size);
    }

}
