package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import com.JalnoVo.Android.Widget.ValueSelector;
import com.JalnoVo.Parole.Android.Preferences.HistoryLen;
import com.JalnoVo.Video.R;

/**
 * The settings screen from the start (drawer "Settings"): the history length chosen there is the
 * app's setting (baumHistLen) once the screen is left; a cancelled choice is not taken.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesScreenTest {

    @After
    public void close() {
        StartVault.reset();
    }

    @SuppressWarnings("deprecation")
    private static void choose(ActivityPreferencesParole screen, int length, int button) {
        HistoryLen history = (HistoryLen) screen.findPreference("baumHistLen");
        history.performClick(screen.getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) history.getDialog();
        ((ValueSelector) dialog.findViewById(R.id.pref_histLen)).setValue(length);
        dialog.getButton(button).performClick();
        FromStart.idle();
    }

    @Test
    @SuppressWarnings("deprecation")
    public void historyLengthChosenIsTheAppsSetting() throws Exception {
        FromStart.setUp();
        ActivityPreferencesParole screen = FromStart.follow(FromStart.drawer(R.id.an_btn_preferences), ActivityPreferencesParole.class);
        choose(screen, 7, DialogInterface.BUTTON_NEGATIVE);
        choose(screen, 5, DialogInterface.BUTTON_POSITIVE);
        screen.finish();
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(screen);

        ParoleSettings.instance.save();
        SharedPreferences stored = screen.getSharedPreferences(screen.getPackageName(), 0);
        assertEquals(5, stored.getInt("baumHistLen", 0));
    }
}
