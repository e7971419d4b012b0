package com.JalnoVo.Parole;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.JalnoVo.Parole.crypto.CipherHalf;
import com.JalnoVo.Parole.crypto.CipherTransform;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CipherDataRecodeTest {

    @Test
    public void recodeMovesThePayloadFromOneKeyToTheOther() throws Exception {
        CipherTransform oldKey = new CipherTransform(CipherHalf.create(1), null, true);
        CipherTransform newKey = new CipherTransform(CipherHalf.create(1), null, true);
        byte[] plain = "a secret note of some length".getBytes(StandardCharsets.UTF_8);

        CipherData data = new CipherData();
        assertFalse(data.recode(oldKey, newKey));

        data.payload = oldKey.encode(plain);
        assertTrue(data.recode(oldKey, newKey));
        assertArrayEquals(plain, newKey.decode(data.payload));
    }
}
