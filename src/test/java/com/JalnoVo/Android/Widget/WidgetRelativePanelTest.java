package com.JalnoVo.Android.Widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetRelativePanelTest {

    /** A child as wide as its content (100 px), like a label. */
    private static View label(Context c) {
        return new View(c) {
            @Override
            protected void onMeasure(int w, int h) {
                setMeasuredDimension(resolveSize(100, w), resolveSize(30, h));
            }
        };
    }

    @Test
    public void splitsTheRestByWeight() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativePanel panel = new RelativePanel(activity);
        View fixed = label(activity);
        View one = label(activity);
        View three = label(activity);
        panel.addView(fixed, new RelativePanel.PanelLayoutParams(-2, -1, 0f, 1f));
        panel.addView(one, new RelativePanel.PanelLayoutParams(-2, -1, 1f, 1f));
        panel.addView(three, new RelativePanel.PanelLayoutParams(-2, -1, 3f, 1f));
        panel.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        panel.layout(0, 0, 500, 50);
        // the fixed child keeps its 100 px, the 400 px left go 1:3 to the weighted ones
        assertEquals(100, fixed.getWidth());
        assertEquals(100, one.getLeft());
        assertEquals(100, one.getWidth());
        assertEquals(200, three.getLeft());
        assertEquals(300, three.getWidth());
        assertEquals(50, three.getHeight());
    }

    @Test
    public void aRemovedChildLeavesItsShareToTheOthers() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativePanel panel = new RelativePanel(activity);
        View one = label(activity);
        View two = label(activity);
        panel.addView(one, new RelativePanel.PanelLayoutParams(-2, -1, 1f, 1f));
        panel.addView(two, new RelativePanel.PanelLayoutParams(-2, -1, 1f, 1f));
        panel.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        panel.layout(0, 0, 500, 50);
        assertEquals(250, one.getWidth());

        // the second child removed: the first one takes the whole width
        panel.removeView(two);
        panel.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        panel.layout(0, 0, 500, 50);
        assertEquals(500, one.getWidth());
    }
}
