package com.JalnoVo.Parole.Android.Unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.widget.CompoundButton;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Android.Widget.ValueSelector;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.widgets.LockWidgetProvider;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

/** The unlock screen the lock check starts on a locked file (ActivityB38Create). */
@RunWith(RobolectricTestRunner.class)
public class B38UnlockTest {

    @Test
    public void typedPasswordUnlocksForTheChosenTimeAndIsSavedLocally() throws Exception {
        SyncVault vault = UnlockVault.openLocked("Locked.vault", "pass1234");
        assertFalse(vault.isUnlocked());
        ActivityB38Create screen = Robolectric.buildActivity(ActivityB38Create.class).setup().get();
        assertFalse(screen.isFinishing());
        AppWidgetManager manager = AppWidgetManager.getInstance(screen);
        LockWidgetProvider.refresh(screen);
        int widget = shadowOf(manager).createWidget(LockWidgetProvider.class, R.layout.widget_lock_b38_aus);

        // a wrong password leaves it locked and counts the failure
        UnlockVault.type(screen, R.id.b38d_parole, "pass9999");
        screen.findViewById(R.id.b38d_btnUnlock).performClick();
        assertFalse(vault.isUnlocked());
        assertEquals(1, (int) ParoleSettings.instance.fehlversuche.getValue());

        ((ValueSelector) screen.findViewById(R.id.b38d_zeit)).setValue(8);    // 15 minutes
        ((CompoundButton) screen.findViewById(R.id.b38_saveLocal)).setChecked(true);
        UnlockVault.type(screen, R.id.b38d_parole, "pass1234");
        long before = System.currentTimeMillis();
        screen.findViewById(R.id.b38d_btnUnlock).performClick();
        UnlockVault.idle();

        assertTrue(vault.isUnlocked());
        float seconds = ParoleSettings.instance.paroleTime.getValue();
        assertEquals(900f, seconds, 0f);
        long left = vault.getSyncStatus().getExpiry() - before;
        assertTrue(String.valueOf(left), Math.abs(left - 900_000L) < 5_000L);
        assertEquals("pass1234", PasswordStore.getPassword(vault));
        assertEquals(0, (int) ParoleSettings.instance.fehlversuche.getValue());
        assertTrue(screen.isFinishing());
        ImageView icon = shadowOf(manager).getViewFor(widget).findViewById(R.id.lw_icon);
        assertEquals("the lock widget shows it unlocked", R.drawable.lockkey_v0, shadowOf(icon.getDrawable()).getCreatedFromResId());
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
