package com.JalnoVo.Android.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetInfoBarTest {

    @Test
    public void blocksFillTheSlotsAndAdvanceWithAnimations() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InfoBar bar = bar(activity);
        assertEquals(2, bar.getSlots().size());   // two 320 dp blocks fit

        View[] views = new View[3];
        for (int i = 0; i < 3; i++) {
            views[i] = new View(activity);
            bar.addView(views[i]);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, bar.getBlocks().size());
        assertEquals(0, bar.getBlockFor(views[0]).getSlot().getIndex());
        assertEquals(1, bar.getBlockFor(views[1]).getSlot().getIndex());
        assertEquals(View.GONE, views[2].getVisibility());   // no free slot
        assertEquals(50, bar.getMeasuredHeight());
        assertEquals(320 + 0, views[1].getLeft());

        // a queued block is brought in with the slide animations
        InfoBar.Block third = bar.getBlockFor(views[2]);
        InfoBar.Slot slot = third.moveToSlot(0);
        assertNotNull(slot);
        third.setShown(true);
        assertEquals(View.VISIBLE, views[2].getVisibility());
        assertNotNull(views[2].getAnimation());
        assertNotNull(views[0].getAnimation());
        assertEquals(third, slot.getFrontBlock());
        assertTrue(third.isShown());
    }

    @Test
    public void removingAViewKeepsTheOtherBlocks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InfoBar bar = bar(activity);
        View[] views = new View[3];
        for (int i = 0; i < 3; i++) {
            views[i] = new View(activity);
            bar.addView(views[i]);
        }
        shadowOf(Looper.getMainLooper()).idle();

        bar.removeView(views[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, bar.getBlocks().size());
        assertEquals(1, bar.getBlockFor(views[1]).getSlot().getIndex());

        // a shown view without a slot is still measured
        views[2].setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50, views[2].getMeasuredHeight());
    }

    /** An InfoBar 640 px wide as the activity's content, laid out. */
    private static InfoBar bar(Activity activity) {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        InfoBar bar = new InfoBar(activity, null, 0);
        root.addView(bar, new FrameLayout.LayoutParams(640, ViewGroup.LayoutParams.WRAP_CONTENT));
        shadowOf(Looper.getMainLooper()).idle();
        return bar;
    }
}
