package com.JalnoVo.Android.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.FrameLayout;

import com.JalnoVo.Android.Widget.IdRes;
import com.JalnoVo.Video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @Test
    public void valuePreferenceStepsWithinItsBoundsAndPersists() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        activity.setTheme(R.style.TerraTheme);
        PreferenceManager manager = new PreferenceManager(activity, 0);
        PreferenceScreen screen = manager.createPreferenceScreen(activity);
        ValuePreference pref = new ValuePreference(activity);
        pref.setKey("rows");
        pref.setSummary("Rows");
        screen.addPreference(pref);
        pref.setValue(99);
        View view = pref.getView(null, new FrameLayout(activity));
        View minus = view.findViewById(IdRes.btnMinus);
        View plus = view.findViewById(IdRes.btnPlus);

        assertEquals("Rows 99", pref.getSummary().toString());
        assertTrue(plus.isEnabled());
        plus.performClick();
        assertEquals(100, pref.getValue());
        assertFalse(plus.isEnabled());
        plus.performClick();
        assertEquals(100, pref.getValue());
        assertEquals(100, pref.getSharedPreferences().getInt("rows", -1));
        minus.performClick();
        assertEquals(99, pref.getValue());
        assertTrue(plus.isEnabled());
        pref.setValue(-5);
        assertEquals(0, pref.getValue());
        assertFalse(minus.isEnabled());
        assertEquals("Rows 0", pref.getSummary().toString());
    }

    @Test
    public void editTextSummaryShowsThePrefixAndTheTextInBold() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        PreferenceManager manager = new PreferenceManager(activity, 0);
        PreferenceScreen screen = manager.createPreferenceScreen(activity);
        EditTextSummaryPreference pref = new EditTextSummaryPreference(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.summary, "Server:").build());
        pref.setKey("server");
        screen.addPreference(pref);
        assertEquals("Server: ", pref.getSummary().toString());
        pref.setText("sync.example");

        CharSequence summary = pref.getSummary();
        assertEquals("Server: sync.example", summary.toString());
        StyleSpan[] spans = ((Spanned) summary).getSpans(0, summary.length(), StyleSpan.class);
        assertEquals(1, spans.length);
        assertEquals(Typeface.BOLD, spans[0].getStyle());
        assertEquals("sync.example", summary.subSequence(((Spanned) summary).getSpanStart(spans[0]),
                ((Spanned) summary).getSpanEnd(spans[0])).toString());
    }
}
