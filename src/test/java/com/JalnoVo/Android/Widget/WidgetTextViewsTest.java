package com.JalnoVo.Android.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.util.Linkify;
import android.view.ContextThemeWrapper;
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
public class WidgetTextViewsTest {

    private Activity activity;
    private Context context;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = new ContextThemeWrapper(activity, StyleIds.TerraTheme);
    }

    private void layout(View v, int w, int h) {
        if (v.getParent() == null) {
            FrameLayout root = new FrameLayout(activity);
            activity.setContentView(root);
            root.addView(v, new FrameLayout.LayoutParams(w, h));
        }
        shadowOf(Looper.getMainLooper()).idle();
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.onTouchEvent(e);
        e.recycle();
    }

    /** Taps the first line of a view whose text is all one link. */
    private static void tapText(TextView v) {
        Layout layout = v.getLayout();
        float x = v.getTotalPaddingLeft() + 2;
        float y = v.getTotalPaddingTop() + layout.getLineBottom(0) / 2f;
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void editTextSipClearButtonAndLink() {
        EditTextSIP edit = new EditTextSIP(context);
        assertNotNull(edit.getClearDrawable());
        edit.setText("some text");
        layout(edit, 600, 120);
        touch(edit, MotionEvent.ACTION_UP, 595, 60);
        assertEquals("", edit.getText().toString());

        // a clear listener that takes the click keeps the text
        edit.setText("kept");
        edit.setOnClearClickListener(view -> true);
        touch(edit, MotionEvent.ACTION_UP, 595, 60);
        assertEquals("kept", edit.getText().toString());

        Uri[] clicked = new Uri[1];
        edit.setClearTextVisible(false);
        edit.setFollowLinks(true);
        edit.setAutoLinkMask(Linkify.WEB_URLS);
        edit.setText("http://example.org/page");
        edit.setOnLinkClickListener(uri -> { clicked[0] = uri; return true; });
        layout(edit, 2000, 120);
        tapText(edit);
        assertEquals(Uri.parse("http://example.org/page"), clicked[0]);
    }

    @Test
    public void textViewLinksTapOpensTheLink() {
        TextViewLinks text = new TextViewLinks(activity);
        text.setHtml("<a href=\"http://example.org/help\">the help</a>");
        layout(text, 2000, 120);
        assertTrue(text.getFollowLinks());

        // without a listener the link's own click starts the viewer
        tapText(text);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("http://example.org/help"), started.getData());

        Uri[] clicked = new Uri[1];
        text.setOnLinkClickListener(uri -> { clicked[0] = uri; return true; });
        tapText(text);
        assertEquals(Uri.parse("http://example.org/help"), clicked[0]);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aLinkOpensOnlyForATapThatBeganOnIt() {
        TextViewLinks text = new TextViewLinks(activity);
        text.setHtml("<a href=\"http://example.org/help\">the help</a>");
        layout(text, 2000, 120);
        Uri[] clicked = new Uri[1];
        text.setOnLinkClickListener(uri -> { clicked[0] = uri; return true; });
        float x = text.getTotalPaddingLeft() + 2;
        float y = text.getTotalPaddingTop() + text.getLayout().getLineBottom(0) / 2f;

        // pressed on the link, dragged away and back, released on it: no click
        touch(text, MotionEvent.ACTION_DOWN, x, y);
        touch(text, MotionEvent.ACTION_MOVE, x + 300, y);
        touch(text, MotionEvent.ACTION_MOVE, x, y);
        touch(text, MotionEvent.ACTION_UP, x, y);
        assertEquals(null, clicked[0]);

        // a tap whose finger shifts by a pixel still opens it
        touch(text, MotionEvent.ACTION_DOWN, x, y);
        touch(text, MotionEvent.ACTION_MOVE, x + 1, y);
        touch(text, MotionEvent.ACTION_UP, x + 1, y);
        assertEquals(Uri.parse("http://example.org/help"), clicked[0]);
    }

    @Test
    public void fieldViewEditAndRead() {
        FieldView field = new FieldView(context, null);
        field.onFinishInflate();
        int[] edits = new int[1];
        field.setOnEditedInformer(() -> edits[0]++);
        field.setText("first");
        assertEquals("first", field.getText());

        field.getEditText().setText("typed");
        assertEquals("typed", field.getText());
        assertTrue(edits[0] > 0);

        // read mode swaps the editor and keeps its text against edits
        EditTextSIP editor = field.getEditText();
        field.setReadOnly(true);
        assertTrue(field.isReadOnly());
        assertFalse(editor == field.getEditText());
        assertEquals("typed", field.getText());
        field.getEditText().setText("changed");
        assertEquals("typed", field.getText());

        field.setReadOnly(false);
        field.getEditText().setText("again");
        assertEquals("again", field.getText());
    }
}
