package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The trial: its clock starts once a file is open, the sync bar stays hidden while it runs, and
 * after its end the bar shows, since no licence (the unlock plugin) is registered.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialCheckTest {

    @After
    public void close() {
        StartVault.reset();
    }

    @Test
    public void trialStartsWithAnOpenFileAndEndsWithoutLicence() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartVault.reset();
        Robolectric.buildActivity(ActivityMain.class, StartVault.launcher(app)).setup();
        assertFalse(ParoleActivity.isPremiumOrTrial());
        assertEquals(0L, ParoleSettings.instance.trialEnd.getValue().longValue());

        StartVault.setUp(app, "trial.vault", null);
        StartVault.draw(Robolectric.buildActivity(ActivityMain.class, StartVault.launcher(app)).setup().get());
        assertFalse(ParoleActivity.isPremiumOrTrial());
        long left = ParoleSettings.instance.trialEnd.getValue() - System.currentTimeMillis();
        assertTrue(left > (ParoleSettings.trialDays - 1) * 86400000L);
        assertTrue(left <= ParoleSettings.trialDays * 86400000L);

        ParoleSettings.instance.trialEnd.setValue(System.currentTimeMillis() - 1000L);
        assertFalse(BaumHandler.instance.isLicensed());
        assertTrue(ParoleActivity.isPremiumOrTrial());
    }
}
