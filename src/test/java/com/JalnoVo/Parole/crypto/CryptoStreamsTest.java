package com.JalnoVo.Parole.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.hydrate.CipherException;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoStreamsTest {

    private static byte[] data(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 7 + 3);
        return b;
    }

    @Test
    public void cipherTransformCodesWithTheUnlockedHalfAndDecodesWithThePublicOne() throws Exception {
        CipherHalf key = CipherHalf.create(1);
        byte[] plain = data(300);

        // the public half codes only once its supplier hands over the right private half
        CipherTransform wrong = new CipherTransform(CipherHalf.fromSeed(key.getSeed()), supplier(CipherHalf.create(1).getKey()), true);
        assertFalse(wrong.accepts(true));
        CipherTransform coder = new CipherTransform(CipherHalf.fromSeed(key.getSeed()), supplier(key.getKey()), true);
        byte[] coded = coder.transform(plain, true);
        assertTrue(coded.length % key.cipherSize() == 0);

        CipherTransform reader = new CipherTransform(CipherHalf.fromSeed(key.getSeed()), null, true);
        assertArrayEquals(plain, reader.transform(coded, false));
        assertArrayEquals(new byte[0], reader.transform(new byte[0], false));
    }

    @Test
    public void allOrNothingNeedsBothHalves() throws Exception {
        CipherHalf mine = CipherHalf.create(1);
        CipherHalf theirs = CipherHalf.create(1);
        byte[] plain = data(1000);

        // I sign with my half and seal to their public half; they need both to read it
        byte[] coded = new AllOrNothing(CipherHalf.fromSeed(theirs.getSeed()), mine).encoder.transform(plain, true);
        assertNotEquals(plain.length, coded.length);
        assertArrayEquals(plain, new AllOrNothing(CipherHalf.fromSeed(mine.getSeed()), theirs).decoder.transform(coded, false));
        try {
            new AllOrNothing(CipherHalf.fromSeed(mine.getSeed()), CipherHalf.create(1)).decoder.transform(coded, false);
            fail("decoded without their half");
        } catch (CipherException expected) {
        }
    }

    private static CipherTransform.KeySupplier supplier(final byte[] key) {
        return new CipherTransform.KeySupplier() {
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public byte[] getKey() {
                return key;
            }
        };
    }
}
