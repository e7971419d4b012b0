package com.JalnoVo.Parole.Android.Unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import app.core.hydrate.Base64Codec;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Android.Widget.CheckButton;
import com.JalnoVo.Parole.crypto.PassKey;
import com.JalnoVo.Video.R;

/** The crypter demo (opened from the about screen): live encryption and decryption. */
@RunWith(RobolectricTestRunner.class)
public class CrypterDemoTest {

    @Test
    public void textIsEncryptedAndTheCodeDecryptedInEachFormat() throws Exception {
        ActivityCrypterDemo demo = Robolectric.buildActivity(ActivityCrypterDemo.class).setup().get();
        EditText key = demo.findViewById(R.id.acd_key);
        EditText text = demo.findViewById(R.id.acd_text);
        EditText crypted = demo.findViewById(R.id.acd_crypted);

        key.setText("abc");
        text.setText("hello world");
        assertEquals("", crypted.getText().toString());    // a key under 4 characters gives no cipher
        key.setText("abcd1234");
        String base64 = crypted.getText().toString();
        assertTrue(base64, base64.matches("[A-Za-z0-9+/=\\s]{16,}"));

        // the code typed back gives the text
        text.setText("");
        crypted.setText(base64);
        assertEquals("hello world", text.getText().toString());
        // the code keeps its own salt: a key made from the key text alone does not open it,
        // another demo with the same key does
        byte[] textSalt = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest("abcd1234".getBytes(StandardCharsets.UTF_8)), 16);
        assertNull(PassKey.derive(21, "abcd1234", textSalt).unwrap(Base64Codec.decode(base64)));
        ActivityCrypterDemo other = Robolectric.buildActivity(ActivityCrypterDemo.class).setup().get();
        ((EditText) other.findViewById(R.id.acd_key)).setText("abcd1234");
        ((EditText) other.findViewById(R.id.acd_crypted)).setText(base64);
        assertEquals("hello world", ((EditText) other.findViewById(R.id.acd_text)).getText().toString());

        // hex: shown grouped or not, read back either way; another key cannot read it
        ((CheckButton) demo.findViewById(R.id.acd_formatHex)).setChecked(true);
        text.requestFocus();
        text.setText("hello world");
        shadowOf(Looper.getMainLooper()).idle();
        String hex = crypted.getText().toString();
        assertTrue(hex, hex.matches("[0-9A-F]+"));
        text.setText("");
        crypted.requestFocus();
        crypted.setText(hex.substring(0, 4) + " " + hex.substring(4));
        assertEquals("hello world", text.getText().toString());
        key.requestFocus();
        key.setText("other key");
        crypted.requestFocus();
        crypted.setText(hex);
        assertFalse("hello world".equals(text.getText().toString()));
    }
}
