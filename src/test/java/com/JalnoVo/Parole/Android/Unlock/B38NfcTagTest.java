package com.JalnoVo.Parole.Android.Unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

/** The password saved on an NFC tag from the unlock screen, and the tag unlocking the file later. */
@RunWith(RobolectricTestRunner.class)
public class B38NfcTagTest {

    /** An NDEF tag whose NFC service keeps what is written and reads it back. */
    private static Tag tag(AtomicReference<NdefMessage> content) {
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[] {INfcTag.class}, (proxy, method, args) -> {
                    if (method.getName().equals("ndefWrite"))
                        content.set((NdefMessage) args[1]);
                    if (method.getName().equals("ndefRead"))
                        return content.get();
                    Class<?> r = method.getReturnType();
                    return r == boolean.class ? Boolean.TRUE : r == int.class ? Integer.valueOf(0) : null;
                });
        Bundle extras = new Bundle();
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 512);
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        if (content.get() != null)
            extras.putParcelable(Ndef.EXTRA_NDEF_MSG, content.get());
        Tag tag = new Tag(new byte[] {1, 2, 3, 4}, new int[] {6}, new Bundle[] {extras}, 1, 0L, service);
        tag.setConnectedTechnology(6);
        return tag;
    }

    private static Intent discovered(AtomicReference<NdefMessage> content) {
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag(content));
    }

    @Test
    public void passwordIsWrittenToATagThatUnlocksTheFileLater() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        SyncVault vault = UnlockVault.openLocked("Nfc.vault", "nfc12345");
        ActivityController<ActivityB38Create> controller = Robolectric.buildActivity(ActivityB38Create.class).setup();
        ActivityB38Create screen = controller.get();
        ((CompoundButton) screen.findViewById(R.id.b38_saveNfc)).setChecked(true);
        UnlockVault.type(screen, R.id.b38d_parole, "nfc12345");
        screen.findViewById(R.id.b38d_btnUnlock).performClick();
        assertTrue(vault.isUnlocked());

        AtomicReference<NdefMessage> content = new AtomicReference<>();
        controller.newIntent(discovered(content));
        assertTrue(UnlockVault.pumpUntil(() -> content.get() != null));

        BaumHandler.instance.detachWatch();
        assertFalse(vault.isUnlocked());
        ActivityController<ActivityB38Create> again = Robolectric.buildActivity(ActivityB38Create.class).setup();
        again.newIntent(discovered(content));
        assertTrue(vault.isUnlocked());
    }

    @Test
    public void aTagUnlockKeepsThePasswordOnThePhoneWhenAsked() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        SyncVault vault = UnlockVault.openLocked("NfcLocal.vault", "nfc12345");
        ActivityController<ActivityB38Create> controller = Robolectric.buildActivity(ActivityB38Create.class).setup();
        ((CompoundButton) controller.get().findViewById(R.id.b38_saveNfc)).setChecked(true);
        UnlockVault.type(controller.get(), R.id.b38d_parole, "nfc12345");
        controller.get().findViewById(R.id.b38d_btnUnlock).performClick();
        UnlockVault.idle();
        AtomicReference<NdefMessage> content = new AtomicReference<>();
        controller.newIntent(discovered(content));
        assertTrue(UnlockVault.pumpUntil(() -> content.get() != null));

        // the tag opens the file with "keep on this phone" checked: the password is kept
        BaumHandler.instance.detachWatch();
        ActivityController<ActivityB38Create> again = Robolectric.buildActivity(ActivityB38Create.class).setup();
        ((CompoundButton) again.get().findViewById(R.id.b38_saveLocal)).setChecked(true);
        again.newIntent(discovered(content));
        assertTrue(vault.isUnlocked());
        assertEquals("nfc12345", PasswordStore.getPassword(vault));
    }
}
