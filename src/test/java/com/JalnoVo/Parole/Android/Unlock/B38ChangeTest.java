package com.JalnoVo.Parole.Android.Unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.widget.CompoundButton;
import android.widget.EditText;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Android.Widget.GeheimEingabe;
import com.JalnoVo.Parole.Android.ActivityMain;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.FromStart;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.Android.File.ActivityChangeFile;
import com.JalnoVo.Parole.Android.File.ActivityCreateFile;
import com.JalnoVo.Parole.Android.Safe.ActivityVideoList;
import com.JalnoVo.Parole.FileTestSupport;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

import java.io.File;

import syncserver.SyncServer;

/**
 * Changing the open file's password (ActivityB38Change, from the settings and file screens) and
 * the master file's; a second file's password kept in the master, and "Lock and exit" over it.
 */
@RunWith(RobolectricTestRunner.class)
public class B38ChangeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void close() {
        StartVault.reset();
        ParoleSettings.instance.syncServer.resetToDefault();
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
     * From the start: a second file added to the master (navigation, Change file, Add) stays open
     * once created; its change-password screen finds its password in the master ("add to master"
     * stays ticked); that screen's menu opens the master's, which refuses a wrong master password
     * (and forgets the master's login) and takes the right one: the master then opens with the new
     * one only, and is asked for again.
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

        // the wrong password made the app forget the master's login, so the change kept none: a
        // third file added to the master asks for the master's (new) password
        FromStart.navi(list, R.id.an_btn_changeFile);
        ActivityChangeFile change = FromStart.follow(list, ActivityChangeFile.class);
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

    /**
     * From the start: a second file kept in the master; its change screen has "add to master"
     * ticked and "save on this device" not. Saved on this device and unsaved again (back each
     * time), the master keeps its copy: after a new process (the master opens) the file, chosen in
     * the navigation, opens without its own password. Put on the server (the master keeps the
     * file's read token beside its password), it still opens so after the next new process.
     */
    @Test
    public void aSecondFileKeptInTheMasterOpensThroughIt() throws Exception {
        SyncServer server = FromStart.server(tmp.newFolder("server"));
        try {
            ActivityVideoList list = FromStart.secondFile(FromStart.setUp(), -1, "Lighthouse Clips", "Clips-2026", true);
            ActivityB38Change own = FromStart.hub(list, R.id.fv_btn_changeKey, ActivityB38Change.class);
            assertTrue(((CompoundButton) own.findViewById(R.id.b38d_addToMaster)).isChecked());
            assertFalse("saved on this device", ((CompoundButton) own.findViewById(R.id.b38d_saveLocal)).isChecked());
            for (boolean save : new boolean[] { true, false }) {
                ((CompoundButton) own.findViewById(R.id.b38d_saveLocal)).setChecked(save);
                own.onBackPressed();
                own = FromStart.hub(list, R.id.fv_btn_changeKey, ActivityB38Change.class);
                assertTrue(((CompoundButton) own.findViewById(R.id.b38d_addToMaster)).isChecked());
                assertEquals(save, ((CompoundButton) own.findViewById(R.id.b38d_saveLocal)).isChecked());
            }

            list = openSecond(FromStart.restart(list, own));
            FromStart.publish(list);
            openSecond(FromStart.restart(list));
        } finally {
            server.stop();
        }
    }

    /**
     * From the start: a second file kept in the master, opened through it after a new process;
     * "Lock and exit" in the navigation. The screen that comes back in the same process asks for
     * a password: the master's opens the file.
     */
    @Test
    public void lockAndExitLocksAFileOpenedThroughTheMaster() throws Exception {
        ActivityVideoList list = FromStart.secondFile(FromStart.setUp(), -1, "Lighthouse Clips", "Clips-2026", true);
        list = openSecond(FromStart.restart(list));
        FromStart.navi(list, R.id.an_btn_lockAndExit);
        assertTrue(list.isFinishing());
        assertTrue(BaumHandler.instance.isLocked());
        while (StartVault.next(list) != null)
            ;
        list = Robolectric.buildActivity(ActivityVideoList.class).setup().get();
        FromStart.idle();
        assertTrue("no password given", BaumHandler.instance.isLocked());
        ActivityB38Create unlock = FromStart.follow(list, ActivityB38Create.class);
        UnlockVault.type(unlock, R.id.b38d_parole, FromStart.PASSWORD);
        unlock.findViewById(R.id.b38d_btnUnlock).performClick();
        FromStart.idle();
        assertTrue(BaumHandler.instance.currentPath.endsWith("Lighthouse Clips.vault"));
        assertTrue(ParoleActivity.currentMaster.isUnlocked());
    }

    /**
     * From the video list, the second file in the navigation's recent files; the start screen that
     * follows opens it unlocked, through the master.
     */
    private static ActivityVideoList openSecond(ActivityVideoList list) {
        FromStart.navi(list, R.id.an_btn_filePrev1);
        ActivityMain main = FromStart.follow(list, ActivityMain.class);
        StartVault.draw(main);
        list = FromStart.follow(main, ActivityVideoList.class);
        assertTrue(BaumHandler.instance.currentPath, BaumHandler.instance.currentPath.endsWith("Lighthouse Clips.vault"));
        assertTrue("opened through the master", ParoleActivity.currentMaster.isUnlocked());
        return list;
    }
}
