package com.JalnoVo.Android.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedMessageQueue;

@RunWith(RobolectricTestRunner.class)
public class WidgetImageZoomTest {

    private static GradientDrawable image(int w, int h) {
        GradientDrawable d = new GradientDrawable();
        d.setSize(w, h);
        return d;
    }

    private static void draw(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
    }

    private static MotionEvent event(long t, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void zoomsWithinItsLimitAndSwitchesToPreviousAndNext() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageZoomView view = new ImageZoomView(new ContextThemeWrapper(activity, StyleIds.TerraTheme));
        List<Boolean> previews = new ArrayList<>();
        view.setOnShowVorschauListener(previews::add);
        GradientDrawable first = image(200, 100);
        view.setImageDrawable(first);
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);
        draw(view);
        // fitted to the width: twice the image size
        assertEquals(400, first.getBounds().width());
        // the first image shows the controls with their fit button
        assertEquals(View.VISIBLE, view.findViewById(IdRes.izc_fit).getVisibility());

        // a pinch that doubles the finger spread, held at the maximum zoom of 3
        GradientDrawable right = image(100, 200);
        view.setRechts(right);
        view.onTouchEvent(event(0, MotionEvent.ACTION_DOWN, 150, 200));
        view.onTouchEvent(event(10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 200, 250, 200));
        view.onTouchEvent(event(20, MotionEvent.ACTION_MOVE, 100, 200, 300, 200));
        view.onTouchEvent(event(30, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 300, 200));
        view.onTouchEvent(event(40, MotionEvent.ACTION_UP, 100, 200));
        draw(view);
        assertEquals(600, first.getBounds().width());
        assertEquals(300, first.getBounds().height());
        // a pinch is no switch
        assertSame(first, view.getImage());

        // dragging far past the right edge pulls in the next image
        view.onTouchEvent(event(100, MotionEvent.ACTION_DOWN, 380, 200));
        view.onTouchEvent(event(150, MotionEvent.ACTION_MOVE, 200, 200));
        view.onTouchEvent(event(200, MotionEvent.ACTION_MOVE, 20, 200));
        view.onTouchEvent(event(210, MotionEvent.ACTION_UP, 20, 200));
        assertSame(right, view.getImage());
        assertNull(view.getRechts());
        assertEquals(Boolean.FALSE, previews.get(0));
        // fitted to the height in its own proportions, and refitted so too
        draw(view);
        assertEquals(200, right.getBounds().width());
        assertEquals(400, right.getBounds().height());
        view.resetFit();
        draw(view);
        assertEquals(200, right.getBounds().width());

        // the previous button shows the left neighbour
        GradientDrawable left = image(100, 100);
        view.setLinks(left);
        view.setShowControls(false);
        view.setShowControls(true);
        view.findViewById(IdRes.izc_prev).performClick();
        assertSame(left, view.getImage());
        assertNull(view.getLinks());
        assertEquals(Boolean.TRUE, previews.get(1));
        draw(view);
        assertEquals(400, left.getBounds().width());
    }

    @Test
    public void rotationIsPolledOnceAfterTheViewIsAttachedAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        ImageZoomView view = new ImageZoomView(new ContextThemeWrapper(activity, StyleIds.TerraTheme));
        root.addView(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int pending = ((ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue())).internalGetSize();
        root.removeView(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        root.addView(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(pending, ((ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue())).internalGetSize());
    }
}
