package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * FlowGridPanel is a panel that arranges its children into an aligned grid of equal-width cells.
 * <p/>
 * Children are flowed into rows, split after a fixed number of columns.
 * columns = widthSpec / childSize.
 * If the width is unbounded, all children are placed in a single row.
 * <p/>
 * The gravity aligns the grid within the panel; fill gravity stretches the cells horizontally
 * and spreads the rows vertically.
 * Each row's children use the same height.
 */
public class FlowGridPanel extends ViewGroup {
    private int cellWidth;
    private int rows;
    private int columns;
    private int gravity;
    private int totalHeight;

    private com.JalnoVo.Android.Tools.MeasureSpecs childMeasurer = new com.JalnoVo.Android.Tools.MeasureSpecs();
    private com.JalnoVo.Android.Tools.MeasureSpecs parentMeasurer = new com.JalnoVo.Android.Tools.MeasureSpecs();
    private com.JalnoVo.Android.Tools.ParamSizes panelSize = new com.JalnoVo.Android.Tools.ParamSizes(1, 1);

    public FlowGridPanel(Context context) {
        this(context, null);
    }

    public FlowGridPanel(Context context, AttributeSet attrs) {
        this(context, attrs, AttrIds.flowGridPanelStyle);
    }

    /**
     * Constructs a new GridPanel initialized and styled by the given attributes set and theme.
     * This variant can be used by subclasses that use a special theme.
     *
     * @param context      The context to load system resources.
     * @param attrs        The set of attributes to load.
     * @param themeDefAttr The XML theme attribute to apply.
     */
    public FlowGridPanel(Context context, AttributeSet attrs, int themeDefAttr) {
        super(context, attrs, themeDefAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttributes.FlowGridPanel, themeDefAttr, 0);
            // Only the gravity attribute is read; it defaults to 0, which falls to left and top
            // alignment.
            gravity = a.getInteger(StyleableAttributes.FlowGridPanel_android_gravity, 0);
        a.recycle();
    }

    private int layoutRow(View[] cells, int count, int intLeft, int intTop, int cellWidth, boolean measureOnly) {
        // An empty row contributes no height and lays out nothing.
        if (count <= 0) return 0;

        int rowHeight = 0;
        for (int i = 0; i < count; i++) {
            // All cells in a row share the tallest child's measured height.
            rowHeight = Math.max(rowHeight, cells[i].getMeasuredHeight());
        }
        if (measureOnly) return rowHeight;

        for (int i = 0; i < count; i++) {
            View cell = cells[i];
            cell.layout(intLeft, intTop, intLeft + cellWidth, intTop + rowHeight);
            intLeft += cellWidth;
        }
        return rowHeight;
    }

    public int getGravity() {
        return gravity;
    }

    @Override
    protected void onLayout(boolean changed, int intLeft, int intTop, int intRight, int intBottom) {
        int cellWidth = this.cellWidth;
        // Nothing is laid out until a measure pass has produced a cell width and column count.
        if (cellWidth <= 0 || columns < 1) return;
        final int layoutWidth = intRight - intLeft;
        // Holds one row of children; it is filled and flushed every time it reaches the column
        // count.
        View[] cells = new View[columns];

        // Find the horizontal start, the vertical start and the row spacing from the gravity.
        int startY = 0;
        int startX = 0;
        int spaceY = 0;

        final int valign = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                // Grid width is columns times cell width; a 500 px panel with 3 columns of 150 px
                // starts at 25.
                startX = (layoutWidth - (columns * cellWidth)) / 2;
                break;
            case Gravity.RIGHT:
                startX = layoutWidth - (columns * cellWidth);
                break;
            case Gravity.FILL_HORIZONTAL:
                // Fill stretches cells so the columns span the full width, e.g. 500 / 3 rounds to
                // 167.
                cellWidth = Math.round(layoutWidth / (float) columns);
                break;
            default:       // LEFT
                break;
        }
        // Free vertical space after all row heights; vertical gravity distributes this amount.
        final int layoutHeight = intBottom - intTop - totalHeight;
        switch (valign) {
            case Gravity.CENTER_VERTICAL:
                startY = layoutHeight / 2;
                break;
            case Gravity.BOTTOM:
                startY = layoutHeight;
                break;
            case Gravity.FILL_VERTICAL:
                // Fill spreads rows with equal gaps and half a gap above the first row.
                spaceY = Math.round(layoutHeight / rows);
                startY = spaceY / 2;
                break;
            default:
                break;
        }

        final int childCount = getChildCount();
        int count = 0;
        int y = startY;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;

            cells[count++] = child;
            if (count % columns == 0) {
                y += layoutRow(cells, count, startX, y, cellWidth, false);
                count = 0;
                y += spaceY;
            }
        }

        // Flushes the partially filled last row; a count of 0 does nothing.
        layoutRow(cells, count, startX, y, cellWidth, false);
    }

    @Override
    protected void onMeasure(int intWidthSpec, int intHeightSpec) {
        childMeasurer.setSpecs(intWidthSpec, intHeightSpec);
        parentMeasurer.copyFrom(childMeasurer);
        // Children are measured at most as large as the panel's own limits.
        childMeasurer.widthSpec.setSizeIfMode(MeasureSpec.EXACTLY, MeasureSpec.AT_MOST);
        childMeasurer.heightSpec.setSizeIfMode(MeasureSpec.EXACTLY, MeasureSpec.AT_MOST);
        panelSize.reset();

        int childCount = getChildCount();
        int childIndex = 0;
        int[] rowHeights = new int[childCount];
        // One extra slot holds the last row's height when the final row is incomplete or empty.
        int[] childSizes = new int[childCount + 1];

        // Measure all the children for their predicted layout size.
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;

            childMeasurer.measureView(child);
            panelSize.setFromView(child);
            rowHeights[childIndex++] = child.getMeasuredHeight();
        }

        // Cell width is the widest visible child.
        cellWidth = panelSize.widthParam.size;

        if (childMeasurer.widthSpec.getMode() == MeasureSpec.UNSPECIFIED || panelSize.widthParam.size <= 0) {
            // If the panel is unbounded, place all children in a single row.
            columns = childIndex;
            // Unbounded or zero-width layouts place every visible child in one row.
            rows = (childIndex > 0) ? 1 : 0;
            totalHeight = 0;
            for (int i = 0; i < childIndex; i++) totalHeight = Math.max(totalHeight, rowHeights[i]);
            panelSize.widthParam.size *= childIndex;
            panelSize.mergeSpecs(parentMeasurer);
            setMeasuredDimension(panelSize.widthParam.size, panelSize.heightParam.size);
            return;
        }

        // Find the maximum number of columns.
        final int maxColumns = Math.max(1, childMeasurer.widthSpec.getSize() / cellWidth);

        // Flow the children into rows.
        int colCount = 0;
        int rowCount = 0;

        int rowHeight = 0;
        totalHeight = 0;
        for (int i = 0; i < childIndex; i++) {
            colCount++;
            rowHeight = Math.max(rowHeight, rowHeights[i]);

            // Record the row's height once the row is full.
            if (colCount % maxColumns == 0) {
                rowCount++;
                totalHeight += rowHeight;
                childSizes[rowCount - 1] = rowHeight;
                colCount = 0;
                rowHeight = 0;
            }
        }
        // Add last row.
        totalHeight += rowHeight;
        // When the last row was already full this writes 0 into the spare slot.
        childSizes[rowCount] = rowHeight;

        columns = Math.min(childIndex, maxColumns);
        rows = childIndex / maxColumns;
        // Seven children over three columns gives two full rows plus one partial, three rows.
        if (childIndex % maxColumns != 0) rows++;

        panelSize.widthParam.size = cellWidth * columns;
        panelSize.heightParam.size = totalHeight;

        // Finalize measured size and fill in childMeasurer.
        panelSize.mergeSpecs(parentMeasurer);
        setMeasuredDimension(panelSize.widthParam.size, panelSize.heightParam.size);

        childMeasurer.widthSpec.setRawSpec(MeasureSpec.EXACTLY, cellWidth);

        // Measure each child at the cell width and its row's height.
        int rowIndex = 0;
        colCount = 0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;

            // Starting a new row switches the exact height to that row's maximum.
            if (colCount % columns == 0) {
                // Set each row height to the max of all children in that row.
                childMeasurer.heightSpec.setRawSpec(MeasureSpec.EXACTLY, childSizes[rowIndex]);
                rowIndex++;
            }
            colCount++;
            // Remeasured at exact cell width and row height so layout matches the measured sizes.
            childMeasurer.measureView(child);
        }
    }

    public void setGravity(int gravity) {
        // Unchanged gravity skips the relayout.
        if (this.gravity == gravity) return;
        this.gravity = gravity;
        requestLayout();
    }

}
