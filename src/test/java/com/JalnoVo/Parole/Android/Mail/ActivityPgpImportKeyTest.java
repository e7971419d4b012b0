package com.JalnoVo.Parole.Android.Mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.ViewIds;
import com.JalnoVo.Video.R;

/** A pasted armored PGP key is parsed (key id, fingerprint, size, owner), imported as a credential of its owner, shown and shared. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPgpImportKeyTest {

    /** gpg --quick-gen-key 'Ann Example <ann@example.org>' rsa1024, exported armored. */
    static final String KEY = "-----BEGIN PGP PUBLIC KEY BLOCK-----\n\n"
            + "mI0EayAcVAEEAL33zn+O4VWLe5NHh1ePu9IXO+MJh1nj/5Rb26xvwu1pZbVRJkib\n"
            + "nzJGj0KhryKW0mrCKSXRUNvGNLg5oWx0DaX35V8ezsqubDxq9QQxh591Tyg3Ndyn\n"
            + "wimztAav+UP3j/Af3fFY92ByE6iSYLnhZrtv3FcV8fdYCxaVX1kin2IbABEBAAG0\n"
            + "HUFubiBFeGFtcGxlIDxhbm5AZXhhbXBsZS5vcmc+iM4EEwEKADgWIQRWABVSBRNA\n"
            + "wmKzNhJSpW37JtzVTAUCayAcVAIbAwULCQgHAgYVCgkICwIEFgIDAQIeAQIXgAAK\n"
            + "CRBSpW37JtzVTN0YA/9xZvjo+hBCWS9qjKdpNDykO+AKrA44vsvBiTs3bWoCV0vX\n"
            + "AjxRGXnEbAGKH9f3vSH+wTzaZH98v9M1V/PXRBRSzfMFZ+xhleIEQZ6kiJUAp5uE\n"
            + "vMMMaYWixNbnhEhteSsDwwuzHp2KM8kErozUrYL5YZpATGXNMxnZsn+JPzAaKw==\n"
            + "=IFrL\n"
            + "-----END PGP PUBLIC KEY BLOCK-----\n";

    @After
    public void close() {
        MailVault.close();
    }

    private static String text(ActivityPgpImportKey screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void pastedKeyIsShownAndImportedAsCredential() throws Exception {
        SyncVault vault = MailVault.open("pgp", "Bob <bob@example.net>");
        ActivityPgpImportKey screen = MailVault.call(ActivityPgpImportKey.class, KEY);
        assertEquals("52a5 6dfb 26dc d54c", text(screen, ViewIds.ppv_keyID));
        assertEquals("5600 1552 0513 40c2 62b3\n3612 52a5 6dfb 26dc d54c", text(screen, ViewIds.ppv_fingerprint));
        assertEquals("Ann Example <ann@example.org>", text(screen, ViewIds.ppv_emails));
        assertEquals("the key's size", "1024", text(screen, ViewIds.ppv_bits));
        assertEquals(View.VISIBLE, screen.findViewById(ViewIds.apik_btnSet).getVisibility());
        assertNull(MailVault.find(vault, "ann@example.org"));

        screen.findViewById(ViewIds.apik_btnSet).performClick();
        assertTrue(screen.isFinishing());
        Credential ann = MailVault.find(vault, "ann@example.org");
        assertNotNull(ann);
        assertNotNull("the key is kept as the credential's hint record", ann.getHintRecord());
        assertTrue(ann.getHintRecord().text().contains("mI0EayAcVAEEAL33zn"));

        ActivityPgpKey shown = MailVault.call(ActivityPgpKey.class, ann.getHintRecord());
        assertEquals("52a5 6dfb 26dc d54c", ((TextView) shown.findViewById(ViewIds.ppv_keyID)).getText().toString().trim());
        assertTrue(shadowOf(shown).clickMenuItem(R.id.menuItem_share));
        Intent chooser = shadowOf(shown).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(ann.getHintRecord().text(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void textWithoutKeyShowsTheErrorAndImportsNothing() throws Exception {
        MailVault.open("nokey", "Bob <bob@example.net>");
        ActivityPgpImportKey screen = MailVault.call(ActivityPgpImportKey.class, "-----BEGIN PGP PUBLIC KEY BLOCK-----\n\nbroken\n-----END PGP PUBLIC KEY BLOCK-----\n");
        assertEquals(View.VISIBLE, screen.findViewById(ViewIds.apik_error).getVisibility());
        assertEquals(View.GONE, screen.findViewById(ViewIds.apik_btnSet).getVisibility());
        assertFalse(screen.isFinishing());
    }
}
