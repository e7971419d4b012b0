package com.JalnoVo.Android.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WidgetTeilSelectorTest {

    private static void touch(View v, int action, float x) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, 25, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void selectsADraggedAndSnappedTeil() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        TeilSelector selector = new TeilSelector(activity);
        selector.setAnzahl(4);
        View thumb = new View(activity);
        selector.addView(thumb, new TeilSelector.TeilLayoutParams(40, 40, TeilSelector.TeilLayoutParams.ROLE_PRIMARY, -1, 1));
        root.addView(selector, new FrameLayout.LayoutParams(400, 50));
        shadowOf(Looper.getMainLooper()).idle();

        List<Integer> teils = new ArrayList<>();
        selector.setOnTeilChangedListener(teils::add);
        selector.setTeilAnimated(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, selector.getTeil());
        assertEquals(130, thumb.getLeft());   // teil 1 of four 100 px teils, centred

        // dragging the thumb on by 1.6 teils snaps it to the nearest teil
        touch(selector, MotionEvent.ACTION_DOWN, 150);
        touch(selector, MotionEvent.ACTION_MOVE, 200);
        touch(selector, MotionEvent.ACTION_MOVE, 310);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(290, thumb.getLeft());   // 1.6 teils on
        touch(selector, MotionEvent.ACTION_UP, 310);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(3, selector.getTeil());
        assertEquals(330, thumb.getLeft());
        assertTrue(teils.contains(3));
    }
}
