package com.JalnoVo.Parole.Android.Unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSensor;

import com.JalnoVo.Parole.Android.ActivityMain;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.File.FileRegistry;
import com.JalnoVo.Parole.Android.FromStart;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.Android.Safe.ActivityVideoList;
import com.JalnoVo.Video.R;

/**
 * From the start: a second file made outside the master (navigation, Change file, Add, unticked) is
 * locked (face down); on its unlock screen "add to master" ticked and its own password: the locked
 * master (ActivityB38Master) refuses a wrong password and keeps the file with the right one; the
 * setup's file stays the master, and once locked again the file unlocks through it.
 */
@RunWith(RobolectricTestRunner.class)
public class B38MasterTest {

    @Test
    public void secondFileIsAddedToTheMasterAtItsUnlock() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));   // the phone has one
        ActivityVideoList list = FromStart.setUp();
        String masterPath = ParoleSettings.instance.masterFile.getValue();
        assertEquals(BaumHandler.instance.currentPath, masterPath);
        list = FromStart.secondFile(list, -1, "Harbor Reels", "Harbor-2026", false);
        String path = BaumHandler.instance.currentPath;
        assertTrue(path.endsWith("Harbor Reels.vault"));
        FileRegistry files = FileRegistry.getInstance(list);
        assertEquals("not in the master", 1, files.findByPath(path).getKind());

        ActivityB38Create unlock = UnlockVault.turnFaceDown(list, sensors);
        assertEquals(View.VISIBLE, unlock.findViewById(R.id.b38d_addToMaster).getVisibility());
        ((CompoundButton) unlock.findViewById(R.id.b38d_addToMaster)).setChecked(true);
        UnlockVault.type(unlock, R.id.b38d_parole, "Harbor-2026");
        unlock.findViewById(R.id.b38d_btnUnlock).performClick();
        FromStart.idle();
        assertTrue(ParoleActivity.currentMaster.isUnlocked());
        assertEquals("the setup's file stays the master", masterPath, ParoleSettings.instance.masterFile.getValue());
        ActivityB38Master master = FromStart.follow(unlock, ActivityB38Master.class);
        UnlockVault.type(master, R.id.b38d_parole, "Wrong-2026");
        master.findViewById(R.id.b38d_btnUnlock).performClick();
        FromStart.idle();
        assertFalse("a wrong master password", master.isFinishing());
        assertEquals(1, files.findByPath(path).getKind());
        UnlockVault.type(master, R.id.b38d_parole, FromStart.PASSWORD);
        master.findViewById(R.id.b38d_btnUnlock).performClick();
        FromStart.idle();
        assertTrue(master.isFinishing());
        assertEquals("kept in the master", 2, files.findByPath(path).getKind());
        assertEquals(masterPath, ParoleSettings.instance.masterFile.getValue());

        // locked again, the shown screen's lock check unlocks it through the master: no unlock screen
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(list);
        UnlockVault.turnFaceDown(sensors);
        assertTrue(ParoleActivity.currentMaster.isUnlocked());
        assertEquals(path, BaumHandler.instance.currentPath);
        for (Intent next; (next = StartVault.next(list)) != null; )
            assertNotEquals(ActivityB38Create.class.getName(), next.getComponent().getClassName());
        ParoleSettings.instance.paroleSavedUse.setValue(true);   // turned off by the face-down lock
    }

    /**
     * From the start: "Lock and exit", the launcher again; the unlock screen of the setup's file,
     * the master, offers no "add to master". A wrong password keeps it locked, the right one opens it.
     */
    @Test
    public void theMastersOwnUnlockScreenOffersNoAddToMaster() throws Exception {
        FromStart.navi(FromStart.setUp(), R.id.an_btn_lockAndExit);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, StartVault.launcher(RuntimeEnvironment.getApplication())).setup().get();
        StartVault.draw(main);
        ActivityB38Create unlock = FromStart.follow(main, ActivityB38Create.class);
        assertEquals(View.GONE, unlock.findViewById(R.id.b38d_addToMaster).getVisibility());
        for (String password : new String[] { "Wrong-2026", FromStart.PASSWORD }) {
            assertFalse(ParoleActivity.currentMaster.isUnlocked());
            UnlockVault.type(unlock, R.id.b38d_parole, password);
            unlock.findViewById(R.id.b38d_btnUnlock).performClick();
            FromStart.idle();
        }
        assertTrue(ParoleActivity.currentMaster.isUnlocked());
        assertEquals(ParoleSettings.instance.masterFile.getValue(), BaumHandler.instance.currentPath);
    }
}
