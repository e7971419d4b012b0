package com.JalnoVo.Android.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetGridPanelTest {

    private static MotionEvent pinch(int action, float spread) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 200 + (i == 0 ? -spread : spread);
            coords[i].y = 200;
        }
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void laysChildrenInCellsAndZoomsByPinch() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GridPanel grid = new GridPanel(activity);
        new FrameLayout(activity).addView(grid);
        View[] cells = new View[5];
        for (int i = 0; i < 5; i++) {
            cells[i] = new View(activity);
            grid.addView(cells[i]);
        }
        grid.measure(View.MeasureSpec.makeMeasureSpec(424, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 424, grid.getMeasuredHeight());
        // three 128 px cells with 10 px gaps fit a row; the rest go to the next row
        assertEquals(148, cells[1].getLeft());
        assertEquals(10, cells[3].getLeft());
        assertEquals(148, cells[3].getTop());
        assertEquals(128, cells[4].getWidth());
        assertEquals(286, grid.getMeasuredHeight());

        int[] resized = new int[1];
        grid.setCellResizer(new GridPanel.CellResizer() {
            @Override public boolean isResizable() { return true; }
            @Override public float scaleFor(float scaleFactor) { return scaleFactor; }
            @Override public void onCellSizeChanged(int size) { resized[0] = size; }
        });
        grid.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50));
        grid.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 100));
        // spreading two fingers to twice their distance doubles the cells
        assertEquals(256f, grid.getCellSize(), 0.5f);
        assertEquals(256, resized[0]);
        grid.measure(View.MeasureSpec.makeMeasureSpec(424, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 424, grid.getMeasuredHeight());
        assertTrue(cells[1].getTop() > cells[0].getTop());   // one cell per row now
    }
}
