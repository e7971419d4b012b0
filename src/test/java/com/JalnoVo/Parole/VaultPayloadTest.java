package com.JalnoVo.Parole;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.hydrate.BlockFileStore;
import com.JalnoVo.Parole.crypto.CipherHalf;

/**
 * Data sealed by an EncryptedPayload of a vault, and by an EncryptedBlob over it, comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class VaultPayloadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void payloadAndBlobRoundTrip() throws Exception {
        ParoleMessage file = new ParoleMessage(BlockFileStore.openFile(new File(tmp.getRoot(), "p.bin").getPath()));
        byte[] data = "a secret that is longer than one cipher block".getBytes("UTF-8");

        EncryptedPayload payload = new EncryptedPayload(file, CipherHalf.create(1));
        byte[] sealed = payload.transform(data.clone(), true);
        assertFalse(Arrays.equals(data, sealed));
        assertArrayEquals(data, payload.transform(sealed, false));

        EncryptedBlob blob = new EncryptedBlob(payload);
        byte[] boxed = blob.transform(data.clone(), true);
        assertFalse(Arrays.equals(data, boxed));
        assertArrayEquals(data, blob.transform(boxed, false));
    }
}
