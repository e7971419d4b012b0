package com.JalnoVo.Android.Widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import app.data.ArrayShadowList;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetLazyListTest {

    /** Binds each string to a one-line text view. */
    static class TextAdapter extends LazyItemAdapter<String, TextView> {
        @Override
        protected int getLayoutId(String item) {
            return android.R.layout.simple_list_item_1;
        }

        @Override
        protected void bind(TextView view, String item) {
            view.setText(item);
        }
    }

    private static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Texts of the item views that lie inside the view. */
    private static List<String> shown(LazyItemsView view) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof TextView && child.getVisibility() == View.VISIBLE
                    && child.getBottom() > 0 && child.getTop() < view.getHeight()) {
                texts.add(((TextView) child).getText().toString());
            }
        }
        return texts;
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, 200, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void itemsViewShowsTheListAndScrollsByDrag() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayShadowList<String> list = new ArrayShadowList<>();
        for (int i = 0; i < 60; i++) list.add("Item " + i);
        TextAdapter adapter = new TextAdapter();
        adapter.setSource(list);
        LazyItemsView view = new LazyItemsView(activity);
        view.setItems(adapter);
        activity.setContentView(view);
        frames();

        List<String> before = shown(view);
        assertTrue(before.toString(), before.contains("Item 0"));
        assertFalse(before.toString(), before.contains("Item 59"));

        // drag the content up by 250 px: the first items leave, later ones are bound
        touch(view, MotionEvent.ACTION_DOWN, 280);
        for (int y = 260; y >= 30; y -= 10) {
            touch(view, MotionEvent.ACTION_MOVE, y);
            frames();
        }
        touch(view, MotionEvent.ACTION_UP, 30);
        for (int i = 0; i < 20; i++) frames();

        List<String> after = shown(view);
        assertFalse(after.toString(), after.contains("Item 0"));
        assertTrue(after.toString(), after.contains("Item 9"));
    }
}
