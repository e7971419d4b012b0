package com.JalnoVo.Parole.Android.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSensor;

import com.JalnoVo.Android.Widget.GeheimEingabe;
import com.JalnoVo.Parole.Android.ActivityMain;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.FromStart;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.Android.Safe.ActivityVideoList;
import com.JalnoVo.Parole.Android.Unlock.ActivityB38Master;
import com.JalnoVo.Video.R;

/**
 * A second file from the start: navigation, Change file, Add; the new file with its own password,
 * added to the master. The master locked meanwhile (face down) is unlocked on the master screen,
 * then the file is written, registered as kept in the master, and opened.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateFileTest {

    @Test
    public void secondFileIsAddedToTheMasterAndOpened() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));   // the phone has one
        ActivityMain main = FromStart.setUpMain();
        ActivityVideoList list = FromStart.follow(main, ActivityVideoList.class);
        FromStart.navi(list, R.id.an_btn_changeFile);
        ActivityChangeFile change = FromStart.follow(list, ActivityChangeFile.class);
        assertTrue(shadowOf(change).clickMenuItem(R.id.menuItem_add));
        ActivityCreateFile create = FromStart.follow(change, ActivityCreateFile.class);
        Intent generator = StartVault.next(create);   // keys on the fly: left without a choice
        shadowOf(create).receiveResult(generator, Activity.RESULT_CANCELED, null);

        EditText name = create.findViewById(R.id.nf_name);
        ((GeheimEingabe) create.getFragmentManager().findFragmentById(R.id.nf_parole)).setText("Second-2026");
        name.setText("Master");    // a file of that name is there already
        assertFalse(create.findViewById(R.id.nf_btn_nok).isEnabled());
        name.setText("Second");
        assertTrue(((CheckBox) create.findViewById(R.id.nf_addToMaster)).isChecked());

        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (float z : new float[] { 9.8f, -9.8f })   // face down: the master locks
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { 0f, 0f, z }).build());
        create.findViewById(R.id.nf_btn_nok).performClick();
        FromStart.idle();
        ActivityB38Master unlock = FromStart.follow(create, ActivityB38Master.class);
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(create);
        GeheimEingabe password = (GeheimEingabe) unlock.getFragmentManager().findFragmentById(R.id.b38d_parole);
        password.getPasswordField().setText(FromStart.PASSWORD);
        unlock.findViewById(R.id.b38d_btnUnlock).performClick();
        FromStart.idle();
        assertTrue(unlock.isFinishing());
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(create);
        FromStart.idle();

        assertTrue(create.isFinishing());
        File second = new File(create.getFilesDir(), "Second.vault");
        assertTrue(second.exists());
        assertEquals("kept in the master", 2, FileRegistry.getInstance(create).findByPath(second.getPath()).getKind());
        assertEquals(second.getPath(), BaumHandler.instance.currentPath);
        assertTrue(ParoleActivity.currentMaster.isUnlocked());
        ParoleSettings.instance.paroleSavedUse.setValue(true);   // turned off by the face-down lock
    }

    /** Made with the master open (no unlock screen asked), the new file is open for the default unlock time. */
    @Test
    public void secondFileOpensForTheDefaultTime() throws Exception {
        FromStart.secondFile(FromStart.setUp(), -1, "Timed Reels", "Timed-2026", false);
        assertEquals((long) (ParoleSettings.defaultParoleTime * 1000), ParoleActivity.currentMaster.getSyncStatus().getTimeout());
    }
}
