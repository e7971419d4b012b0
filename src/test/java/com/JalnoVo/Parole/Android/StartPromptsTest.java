package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.JalnoVo.Video.R;

/**
 * The prompts of the screen base: rate-us when leaving once it is due, and the missing plugin.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPromptsTest {

    @After
    public void close() {
        StartVault.reset();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityMain start() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, StartVault.launcher(app)).setup().get();
        StartVault.draw(main);
        return main;
    }

    @Test
    public void dueRatingIsAskedBeforeLeaving() throws Exception {
        StartVault.setUp(app, "prompts.vault", null);
        ParoleSettings.instance.rateAppStatus.setValue(0);
        ParoleSettings.instance.dayUsedCount.setValue(ParoleSettings.rateUsFirstDays);
        ParoleSettings.instance.askRateUsAt.setValue(1L);
        ParoleSettings.instance.save();
        ActivityMain main = start();
        main.onBackPressed();
        assertFalse(main.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.findViewById(R.id.dru_later).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertEquals(1, ParoleSettings.instance.rateAppStatus.getValue().intValue());
        assertEquals(0L, ParoleSettings.instance.askRateUsAt.getValue().longValue());
    }

    @Test
    public void missingPluginIsNamed() throws Exception {
        StartVault.setUp(app, "prompts.vault", null);
        ActivityMain main = start();
        main.new MissingPluginPrompt(R.array.plugin_network).show();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.dmp_info)).getText().toString().contains("Network plugin"));
    }
}
