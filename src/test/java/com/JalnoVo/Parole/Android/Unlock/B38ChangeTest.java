package com.JalnoVo.Parole.Android.Unlock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.widget.CompoundButton;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Android.Widget.GeheimEingabe;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.FromStart;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.Android.File.ActivityChangeFile;
import com.JalnoVo.Parole.Android.File.ActivityCreateFile;
import com.JalnoVo.Parole.Android.Safe.ActivityVideoList;
import com.JalnoVo.Parole.FileTestSupport;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

import java.io.File;

/** Changing the open file's password (ActivityB38Change, from the settings and file screens) and the master file's. */
@RunWith(RobolectricTestRunner.class)
public class B38ChangeTest {

    @After
    public void close() {
        StartVault.reset();
    }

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

    /**
     * From the start: a second file added to the master (file hub, Change file, Add) stays open
     * once created; its change-password screen finds its password in the master ("add to master"
     * stays ticked); that screen's menu opens the master's, which refuses a
     * wrong master password and takes the right one: the master then opens with the new one only,
     * and is asked for again (the second file's unlock has no time limit).
     */
    @Test
    public void masterPasswordIsChangedFromASecondFile() throws Exception {
        ActivityVideoList list = FromStart.setUp();
        String masterPath = BaumHandler.instance.currentPath;
        list = FromStart.secondFile(list, -1, "Lighthouse Clips", "Clips-2026", true);
        assertTrue("the second file is open", BaumHandler.instance.currentPath.endsWith("Lighthouse Clips.vault"));

        ActivityB38Change own = FromStart.hub(list, R.id.fv_btn_changeKey, ActivityB38Change.class);
        assertTrue("the master holds its password", ((CompoundButton) own.findViewById(R.id.b38d_addToMaster)).isChecked());
        assertTrue(shadowOf(own).clickMenuItem(R.id.menuItem_changeMasterParole));
        ActivityB38ChangeMaster screen = FromStart.follow(own, ActivityB38ChangeMaster.class);
        assertFalse(screen.isFinishing());
        UnlockVault.type(screen, R.id.b38d_paroleAlt, "Wrong-2026");
        UnlockVault.submit(screen, R.id.b38d_parole, "Beacon-2027");
        assertFalse("a wrong master password", screen.isFinishing());
        UnlockVault.type(screen, R.id.b38d_paroleAlt, FromStart.PASSWORD);
        UnlockVault.submit(screen, R.id.b38d_parole, "Beacon-2027");
        assertTrue(screen.isFinishing());

        // the second file's unlock has no time limit, so the change did not keep the master open:
        // a third file added to it asks for the master's (new) password
        ActivityChangeFile change = FromStart.hub(list, R.id.fv_btn_changeFile, ActivityChangeFile.class);
        assertTrue(shadowOf(change).clickMenuItem(R.id.menuItem_add));
        ActivityCreateFile create = FromStart.follow(change, ActivityCreateFile.class);
        ((EditText) create.findViewById(R.id.nf_name)).setText("Harbour Clips");
        ((GeheimEingabe) create.getFragmentManager().findFragmentById(R.id.nf_parole)).setText("Harbour-2026");
        create.findViewById(R.id.nf_btn_nok).performClick();
        FromStart.idle();
        ActivityB38Master unlock = FromStart.follow(create, ActivityB38Master.class);
        UnlockVault.type(unlock, R.id.b38d_parole, "Beacon-2027");
        unlock.findViewById(R.id.b38d_btnUnlock).performClick();
        FromStart.idle();
        assertTrue(unlock.isFinishing());

        SyncVault master = FileTestSupport.reopen(new File(masterPath));
        try {
            assertNull(master.unlockWithPassword(FromStart.PASSWORD, 0));
            assertNotNull(master.unlockWithPassword("Beacon-2027", 0));
        } finally {
            master.getDomain().getStore().close(true);
        }
    }
}
