package com.JalnoVo.Android.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;
import app.data.ArrayShadowList;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetLazyListViewTest {

    public static class MenuActivity extends Activity {
        View menuFor;

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
            menuFor = v;
        }
    }

    static class TextAdapter extends LazyListAdapter<String, TextView> {
        @Override
        protected int getLayoutId(String item) {
            return android.R.layout.simple_list_item_1;
        }

        @Override
        protected void bind(TextView view, String item) {
            view.setText(item);
        }

        @Override
        protected String getItem(TextView view) {
            return view.getText().toString();
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, 100, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    private static TextView shown(LazyListView view, String text) {
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof TextView && child.getVisibility() == View.VISIBLE
                    && text.contentEquals(((TextView) child).getText()))
                return (TextView) child;
        }
        return null;
    }

    @Test
    public void longPressMovesAnItemAndItemsOpenTheContextMenu() {
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        ArrayShadowList<String> list = new ArrayShadowList<>();
        for (int i = 0; i < 20; i++) list.add("Item " + i);
        TextAdapter adapter = new TextAdapter();
        adapter.setSource(list);
        LazyListView view = new LazyListView(activity);
        view.setItems(adapter);
        activity.setContentView(view);
        idle(100);

        TextView first = shown(view, "Item 0");
        assertNotNull(first);
        assertNotNull(shown(view, "Item 1"));

        // long press on the first item: move mode
        touch(view, MotionEvent.ACTION_DOWN, 20);
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        assertTrue(view.isMoveMode());

        // drag it down by two items, release, and leave move mode
        int size = first.getHeight();
        for (int y = 20; y <= 20 + size * 2; y += 8) {
            touch(view, MotionEvent.ACTION_MOVE, y);
            idle(16);
        }
        touch(view, MotionEvent.ACTION_UP, 20 + size * 2);
        idle(100);
        view.setMoveMode(false);
        idle(100);
        assertFalse(view.isMoveMode());
        assertEquals("Item 1", list.get(0));
        assertEquals(2, list.indexOf("Item 0"));

        // an item's context menu goes through the list to the activity
        activity.registerForContextMenu(first);
        first.showContextMenu();
        assertEquals(first, activity.menuFor);
    }
}
