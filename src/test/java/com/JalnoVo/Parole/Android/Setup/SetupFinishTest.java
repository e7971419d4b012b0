package com.JalnoVo.Parole.Android.Setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.JalnoVo.Android.Widget.ValueSelector;
import com.JalnoVo.Parole.Android.ActivityMain;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.Android.Unlock.PasswordStore;
import com.JalnoVo.Parole.Android.Unlock.UnlockVault;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

/** The setup's last screen (4): unlock time, password saved on the phone, setup finished. */
@RunWith(RobolectricTestRunner.class)
public class SetupFinishTest {

    @Test
    public void nextAppliesTheTimeSavesThePasswordAndFinishesTheSetup() throws Exception {
        UnlockVault.newProcess();
        String path = StartVault.setUp(RuntimeEnvironment.getApplication(), "Finish.vault", "finish12");
        BaumHandler.instance.initialize(RuntimeEnvironment.getApplication());
        BaumHandler.instance.open(path, "finish12", 600_000, true, true);    // as 2a: with a time limit
        ParoleSettings.instance.setupCompleted.setValue(0);
        ParoleSettings.instance.paroleSetup.setValue("finish12");    // as 2a leaves it
        SyncVault vault = ParoleActivity.currentMaster;

        ActivitySetup4 setup = Robolectric.buildActivity(ActivitySetup4.class).setup().get();
        ((ValueSelector) setup.findViewById(R.id.b38d_zeit)).setValue(5);    // 2 minutes
        CompoundButton saveLocal = setup.findViewById(R.id.b38_saveLocal);
        saveLocal.setChecked(true);
        assertEquals(View.VISIBLE, setup.findViewById(R.id.b38_saveLocalWarning).getVisibility());
        setup.findViewById(R.id.ksu_next).performClick();

        assertEquals(120f, ParoleSettings.instance.paroleTime.getValue(), 0f);
        assertEquals(120_000L, vault.getSyncStatus().getTimeout());
        assertEquals("finish12", PasswordStore.getPassword(vault));
        assertNull(ParoleSettings.instance.paroleSetup.getValue());
        assertEquals(0, ActivitySetup.nextSetupStep());
        assertTrue(setup.isFinishing());
        assertEquals(ActivityMain.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }
}
