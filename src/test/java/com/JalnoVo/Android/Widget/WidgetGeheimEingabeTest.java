package com.JalnoVo.Android.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WidgetGeheimEingabeTest {

    private GeheimEingabe start(Activity[] out) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(StyleIds.TerraTheme);
        FrameLayout root = new FrameLayout(activity);
        root.setId(View.generateViewId());
        activity.setContentView(root);
        GeheimEingabe g = new GeheimEingabe();
        activity.getFragmentManager().beginTransaction().add(root.getId(), g).commitNow();
        out[0] = activity;
        return g;
    }

    @Test
    public void passwordConfirmPlainSubmitAndLock() {
        Activity[] a = new Activity[1];
        GeheimEingabe g = start(a);
        View root = g.getView();
        EditText pw = g.getPasswordField();
        EditText confirm = root.findViewById(IdRes.pe_paroleConfirm);
        String[] seen = new String[1];
        g.setTextListener(text -> seen[0] = text);

        // mismatch: nothing acceptable is published
        pw.setText("secret");
        confirm.setText("secreT");
        assertNull(g.getText());
        assertFalse(g.isAcceptable());
        confirm.setText("secret");
        assertEquals("secret", g.getText());
        assertEquals("secret", seen[0]);

        // plain-text toggle hides the confirmation
        g.setPlainChecked(true);
        assertTrue(g.isPlainChecked());
        assertEquals(View.GONE, confirm.getVisibility());
        assertFalse(g.isConfirmRequired());

        // Enter submits once no confirmation is needed
        int[] submits = new int[1];
        g.setSubmitListener(() -> submits[0]++);
        pw.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(1, submits[0]);

        // the timed lock shows its countdown, hides the text and clears the fields afterwards
        g.lockFor(3);
        View lockBackground = root.findViewById(IdRes.pe_lockedBackground);
        TextView countDown = root.findViewById(IdRes.pe_lockedCountDown);
        assertEquals(View.VISIBLE, lockBackground.getVisibility());
        assertEquals("3", countDown.getText().toString());
        assertNull(g.getText());
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        assertTrue(Integer.parseInt(countDown.getText().toString()) < 3);
        assertEquals(View.VISIBLE, lockBackground.getVisibility());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, lockBackground.getVisibility());
        assertEquals("", pw.getText().toString());
        assertEquals("", g.getText());
    }
}
