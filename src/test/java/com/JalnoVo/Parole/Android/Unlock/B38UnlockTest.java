package com.JalnoVo.Parole.Android.Unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSensor;

import com.JalnoVo.Android.Widget.ValueSelector;
import com.JalnoVo.Parole.Android.FromStart;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Safe.ActivityVideoList;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.Android.widgets.LockWidgetProvider;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

/** The unlock screen the lock check starts on a locked file (ActivityB38Create), from the start. */
@RunWith(RobolectricTestRunner.class)
public class B38UnlockTest {

    @Test
    public void theLockChosenOnTheUnlockScreenHolds() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));   // the phone has one
        ActivityVideoList list = FromStart.setUp();
        SyncVault vault = ParoleActivity.currentMaster;
        AppWidgetManager manager = AppWidgetManager.getInstance(list);
        int widget = shadowOf(manager).createWidget(LockWidgetProvider.class, R.layout.widget_lock_b38_aus);

        ActivityB38Create screen = UnlockVault.turnFaceDown(list, sensors);
        // a wrong password leaves it locked and counts the failure
        UnlockVault.type(screen, R.id.b38d_parole, "pass9999");
        screen.findViewById(R.id.b38d_btnUnlock).performClick();
        assertFalse(vault.isUnlocked());
        assertEquals(1, (int) ParoleSettings.instance.fehlversuche.getValue());
        unlockForTenSeconds(list, screen);
        ImageView icon = shadowOf(manager).getViewFor(widget).findViewById(R.id.lw_icon);
        assertEquals("the lock widget shows it unlocked", R.drawable.lockkey_v0, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // face down after the typed unlock: the unlock screen comes back at once
        screen = UnlockVault.turnFaceDown(list, sensors);
        long unlocked = unlockForTenSeconds(list, screen);
        // and after the 10 s chosen
        Intent next = null;
        while ((next == null) && (System.currentTimeMillis() < unlocked + 15_000L)) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            next = StartVault.next(list);
        }
        assertTrue("after " + (System.currentTimeMillis() - unlocked) + " ms", System.currentTimeMillis() - unlocked >= 9_500L);
        assertEquals(ActivityB38Create.class.getName(), next.getComponent().getClassName());
        assertFalse(vault.isUnlocked());
        ParoleSettings.instance.paroleSavedUse.setValue(true);   // turned off by the face-down lock
    }

    /** The shortest time (10 s) and the right password; returns when it was unlocked. */
    private static long unlockForTenSeconds(ActivityVideoList list, ActivityB38Create screen) {
        ((ValueSelector) screen.findViewById(R.id.b38d_zeit)).setValue(0);
        UnlockVault.type(screen, R.id.b38d_parole, FromStart.PASSWORD);
        long unlocked = System.currentTimeMillis();
        screen.findViewById(R.id.b38d_btnUnlock).performClick();
        FromStart.idle();
        assertTrue(screen.isFinishing());
        assertEquals(10f, ParoleSettings.instance.paroleTime.getValue(), 0f);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ParoleActivity.currentMaster.isUnlocked());
        Intent next;
        while ((next = StartVault.next(list)) != null)
            assertNotEquals(ActivityB38Create.class.getName(), next.getComponent().getClassName());
        return unlocked;
    }

    @Test
    public void uncheckingSaveLocallyDropsTheSavedPassword() throws Exception {
        SyncVault vault = UnlockVault.openLocked("Saved.vault", "pass1234");
        PasswordStore.storePassword(vault, "pass1234");
        ActivityB38Create screen = Robolectric.buildActivity(ActivityB38Create.class).setup().get();
        CompoundButton save = screen.findViewById(R.id.b38_saveLocal);
        assertTrue(save.isChecked());
        save.setChecked(false);
        assertNull(PasswordStore.getPassword(vault));
        assertFalse(PasswordStore.hasPassword(vault));
    }
}
