package com.JalnoVo.Parole.Android.Unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.UUID;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import app.hydrate.Primitives;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.wear.link.WearPaths;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.JalnoVo.Video.R;

/**
 * The watch's unlock request (WatchConnectedService with PasswordUnlockHandler) and the lock on
 * turning the phone face down (AutoSyncToggle).
 */
@RunWith(RobolectricTestRunner.class)
public class WatchLockTest {

    private static void ask(WatchConnectedService service, UUID vault) {
        DataMap sent = new DataMap();
        sent.putByteArray(WearPaths.KEY_DATA, Primitives.toBytes(vault));
        service.onMessageReceived(new MessageEvent() {
            @Override public String getPath() { return WearPaths.PATH_UNLOCK + "/1"; }
            @Override public byte[] getData() { return sent.toByteArray(); }
            @Override public String getSourceNodeId() { return "watch"; }
            @Override public int getRequestId() { return 1; }
        });
    }

    @Test
    public void watchUnlocksTheOpenFileWithItsSavedPassword() throws Exception {
        SyncVault vault = UnlockVault.openLocked("Watch.vault", "watch123");
        WatchConnectedService service = Robolectric.setupService(WatchConnectedService.class);

        ask(service, vault.getId());                 // nothing saved: stays locked
        assertFalse(vault.isUnlocked());
        PasswordStore.storePassword(vault, "watch123");
        ask(service, UUID.randomUUID());             // asked for another file
        assertFalse(vault.isUnlocked());
        ParoleSettings.instance.paroleSavedUse.setValue(false);
        ask(service, vault.getId());                 // saved password switched off
        assertFalse(vault.isUnlocked());

        ParoleSettings.instance.paroleSavedUse.setValue(true);
        ParoleSettings.instance.b38Requested.setValue(true);
        ask(service, vault.getId());
        assertTrue(vault.isUnlocked());
        assertFalse(ParoleSettings.instance.b38Requested.getValue());
    }

    @Test
    public void turningThePhoneFaceDownLocksTheFile() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensors);
        shadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ParoleSettings.instance.lockOnScreenDown.setValue(false);
        ParoleSettings.instance.save();
        SyncVault vault = UnlockVault.openLocked("Flip.vault", "flip1234");

        // the unlock screen offers the option while the phone has the sensor
        ActivityB38Create screen = Robolectric.buildActivity(ActivityB38Create.class).setup().get();
        CompoundButton option = screen.findViewById(R.id.b38_lockOnScreenDown);
        assertEquals(View.VISIBLE, option.getVisibility());
        assertFalse(option.isChecked());
        option.setChecked(true);
        assertTrue(ParoleSettings.instance.lockOnScreenDown.getValue());
        UnlockVault.type(screen, R.id.b38d_parole, "flip1234");
        screen.findViewById(R.id.b38d_btnUnlock).performClick();
        assertTrue(vault.isUnlocked());

        shadow.sendSensorEventToListeners(flat(shadow, 9.8f));    // face up
        assertTrue(vault.isUnlocked());
        shadow.sendSensorEventToListeners(flat(shadow, -9.8f));   // face down
        assertFalse(vault.isUnlocked());
        assertFalse(ParoleSettings.instance.paroleSavedUse.getValue());
    }

    private static SensorEvent flat(ShadowSensorManager shadow, float z) {
        Sensor sensor = ((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        return SensorEventBuilder.newBuilder(sensor, new float[] { 0f, 0f, z }).build();
    }
}
