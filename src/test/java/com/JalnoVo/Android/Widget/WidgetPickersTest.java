package com.JalnoVo.Android.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetPickersTest {

    private Activity activity;
    private Context context;
    private FrameLayout root;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(StyleIds.TerraTheme);
        context = new ContextThemeWrapper(activity, StyleIds.TerraTheme);
        root = new FrameLayout(activity);
        root.setId(View.generateViewId());
        activity.setContentView(root);
    }

    private void touch(View v, int action, float x) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, v.getHeight() / 2f, 0);
        v.onTouchEvent(e);
        e.recycle();
    }

    @Test
    public void valueSelectorSnapsDragsAndSteps() {
        ValueSelector selector = new ValueSelector(context);
        root.addView(selector, new FrameLayout.LayoutParams(300, 48));
        shadowOf(Looper.getMainLooper()).idle();
        float[] heard = { -1 };
        selector.setOnValueSelectorChangeListener((s, value, user, scrolling) -> heard[0] = value);
        selector.setMaxValue(10);
        selector.setStep(1);

        selector.setValue(3.4f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3f, selector.getValue(), 0f);
        assertEquals(3f, heard[0], 0f);

        // a press moves the thumb under the finger; drawing pulls the value from the spring
        int thumb = selector.getWidth() - Math.round(10 * (selector.getWidth() - 24) / 10f);
        float x = 7 * (selector.getWidth() - thumb) / 10f + thumb / 2f;
        touch(selector, MotionEvent.ACTION_DOWN, x);
        touch(selector, MotionEvent.ACTION_UP, x);
        selector.draw(new Canvas(Bitmap.createBitmap(300, 48, Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7f, selector.getValue(), 0f);
        assertEquals(7f, heard[0], 0f);

        // the arrow keys step the value and stop at the maximum
        selector.setValue(9);
        assertTrue(selector.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        assertEquals(10f, selector.getValue(), 0f);
        assertFalse(selector.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        assertEquals(10f, selector.getValue(), 0f);
    }

    @Test
    public void checkButtonsOfAGroupActAsRadios() {
        CheckButtonGroup group = new CheckButtonGroup(context);
        root.addView(group);
        CheckButton[] b = new CheckButton[3];
        for (int i = 0; i < 3; i++) {
            b[i] = new CheckButton(context);
            b[i].setRadio(true);
            b[i].setAutoCheck(true);
            group.addView(b[i]);
            b[i].setGroup(group);
        }
        b[0].performClick();
        assertTrue(b[0].isChecked());
        b[2].performClick();
        assertTrue(b[2].isChecked());
        assertFalse(b[0].isChecked());
        assertEquals(b[2], group.getCheckedRadio());
        // a checked radio stays checked when pressed again
        b[2].performClick();
        assertTrue(b[2].isChecked());
    }

    @Test
    public void imageCheckAndBarButtonToggle() {
        ImageCheck check = new ImageCheck(context);
        check.performClick();
        assertFalse(check.isChecked());   // not auto-checking by default
        boolean[] heard = new boolean[1];
        check.setOnCheckedChangeListener((view, checked) -> heard[0] = checked);
        check.setChecked(true);
        assertTrue(heard[0]);
        int[] state = check.onCreateDrawableState(0);
        assertTrue(java.util.Arrays.stream(state).anyMatch(s -> s == android.R.attr.state_checked));

        BarButton bar = new BarButton(context);
        boolean[] barHeard = new boolean[1];
        bar.setOnCheckedChangeListener((button, checked) -> barHeard[0] = checked);
        bar.performClick();
        assertTrue(bar.isChecked());
        assertTrue(barHeard[0]);
        bar.performClick();
        assertFalse(bar.isChecked());
    }

    @Test
    public void lineButtonShowsItsTextsAndClicks() {
        LineButton line = new LineButton();
        activity.getFragmentManager().beginTransaction().add(root.getId(), line).commitNow();
        line.setHeaderText("Header");
        line.setSubText("More");
        View view = line.getRootView();
        assertTrue(view instanceof LineButtonLayout);
        assertEquals("Header", ((TextView) view.findViewById(IdRes.lb_Header)).getText().toString());
        assertEquals("More", ((TextView) view.findViewById(IdRes.lb_subText)).getText().toString());
        assertNotNull(line.getIcon());
        int[] clicks = new int[1];
        line.setClickListener(v -> clicks[0]++);
        view.performClick();
        assertEquals(1, clicks[0]);
    }
}
