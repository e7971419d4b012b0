package com.JalnoVo.Parole.Android.Unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.content.Intent;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.File.FileRegistry;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.FileTestSupport;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

/**
 * A second file added to the master file: its unlock screen asks for the locked master
 * (ActivityB38Master), which keeps the file's password; the next unlock goes through the master.
 */
@RunWith(RobolectricTestRunner.class)
public class B38MasterTest {

    @Test
    public void fileIsAddedToTheLockedMasterAndThenUnlocksThroughIt() throws Exception {
        UnlockVault.openLocked("Master.vault", "master12");
        String masterPath = ParoleSettings.instance.masterFile.getValue();
        File other = FileTestSupport.vault("Other", "other123");
        BaumHandler.instance.open(other.getPath(), null, 0, true, true);
        SyncVault vault = ParoleActivity.currentMaster;
        assertFalse(vault.isUnlocked());

        ActivityB38Create unlock = Robolectric.buildActivity(ActivityB38Create.class).setup().get();
        ((CompoundButton) unlock.findViewById(R.id.b38d_addToMaster)).setChecked(true);
        UnlockVault.type(unlock, R.id.b38d_parole, "other123");
        unlock.findViewById(R.id.b38d_btnUnlock).performClick();
        UnlockVault.idle();
        assertTrue(vault.isUnlocked());
        assertEquals(masterPath, ParoleSettings.instance.masterFile.getValue());

        Intent next = shadowOf(unlock).getNextStartedActivity();
        assertEquals(ActivityB38Master.class.getName(), next.getComponent().getClassName());
        ActivityB38Master master = Robolectric.buildActivity(ActivityB38Master.class, next).setup().get();
        UnlockVault.type(master, R.id.b38d_parole, "master12");
        master.findViewById(R.id.b38d_btnUnlock).performClick();
        UnlockVault.idle();
        assertTrue(master.isFinishing());
        assertNotNull(ParoleActivity.settings.masterLogin);
        assertEquals(2, FileRegistry.getInstance(master).findByPath(other.getPath()).getKind());

        // locked again, the master hands the file its password
        BaumHandler.instance.detachWatch();
        assertFalse(vault.isUnlocked());
        assertNotNull(new ParoleActivity.MasterSync().unlockCurrent());
        assertTrue(vault.isUnlocked());
    }
}
