package com.JalnoVo.Parole.Android.Preferences;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.JalnoVo.Android.Widget.ValueSelector;
import com.JalnoVo.Parole.Android.ActivityPreferencesParole;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Video.R;

/** The row height setting (ZeileSize) of the settings screen: chosen in its dialog, taken over. */
@RunWith(RobolectricTestRunner.class)
public class RowHeightSettingTest {

    @Test
    @SuppressWarnings("deprecation")
    public void chosenHeightIsStoredWithItsOffsetAndShownInPercent() {
        ParoleSettings.instance.application = RuntimeEnvironment.getApplication();
        ActivityController<ActivityPreferencesParole> controller = Robolectric.buildActivity(ActivityPreferencesParole.class).setup();
        ActivityPreferencesParole screen = controller.get();
        ZeileSize size = (ZeileSize) screen.findPreference("zeileSize");
        float density = screen.getResources().getDisplayMetrics().density;
        assertEquals("100 %", size.getSummary().toString());    // the 40 dp default

        size.performClick(screen.getPreferenceScreen());    // tapped: opens its dialog
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ValueSelector selector = dialog.findViewById(R.id.pref_lineSize);
        selector.setValue(50f * density);    // 50 dp above the 10 dp least height
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Math.round(60f * density), size.getSharedPreferences().getInt("zeileSize", 0));
        assertEquals("150 %", size.getSummary().toString());
        screen.finish();
        controller.pause();
        assertEquals(Math.round(60f * density), (int) ParoleSettings.instance.zeileSize.getValue());
        ParoleSettings.instance.zeileSize.setValue(0);
        ParoleSettings.instance.save();
    }
}
