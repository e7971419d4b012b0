package com.JalnoVo.Parole.Android.Unlock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.FileTestSupport;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

import java.io.File;

/** Changing the open file's password (ActivityB38Change, from the settings and file screens) and the master file's. */
@RunWith(RobolectricTestRunner.class)
public class B38ChangeTest {

    @Test
    public void oldAndNewPasswordReencryptTheFile() throws Exception {
        SyncVault vault = UnlockVault.openLocked("Change.vault", "old pass1");
        String path = ParoleActivity.settings.currentPath;
        vault.unlockWithPassword("old pass1", 600_000);
        ActivityB38Change screen = Robolectric.buildActivity(ActivityB38Change.class).setup().get();

        // a wrong old password changes nothing
        UnlockVault.type(screen, R.id.b38d_paroleAlt, "wrong old");
        UnlockVault.submit(screen, R.id.b38d_parole, "new pass2");
        assertFalse(screen.isFinishing());

        UnlockVault.type(screen, R.id.b38d_paroleAlt, "old pass1");
        UnlockVault.submit(screen, R.id.b38d_parole, "new pass2");
        assertTrue(UnlockVault.pumpUntil(screen::isFinishing));
        assertTrue(vault.isUnlocked());

        SyncVault reopened = FileTestSupport.reopen(new File(path));
        assertNull(reopened.unlockWithPassword("old pass1", 0));
        assertNotNull(reopened.unlockWithPassword("new pass2", 0));
    }

    @Test
    public void masterPasswordIsChangedFromAnotherFile() throws Exception {
        UnlockVault.openLocked("Master.vault", "master12");
        String masterPath = ParoleSettings.instance.masterFile.getValue();
        File other = FileTestSupport.vault("Other", null);
        BaumHandler.instance.open(other.getPath(), null, 0, true, true);
        ActivityB38ChangeMaster screen = Robolectric.buildActivity(ActivityB38ChangeMaster.class).setup().get();
        assertFalse(screen.isFinishing());

        UnlockVault.type(screen, R.id.b38d_paroleAlt, "wrong123");
        UnlockVault.submit(screen, R.id.b38d_parole, "newmast3");
        assertFalse(screen.isFinishing());
        UnlockVault.type(screen, R.id.b38d_paroleAlt, "master12");
        UnlockVault.submit(screen, R.id.b38d_parole, "newmast3");
        assertTrue(screen.isFinishing());

        SyncVault master = FileTestSupport.reopen(new File(masterPath));
        assertNull(master.unlockWithPassword("master12", 0));
        assertNotNull(master.unlockWithPassword("newmast3", 0));
    }
}
