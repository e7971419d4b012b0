package com.JalnoVo.Parole.crypto;

import app.hydrate.CipherException;
import app.hydrate.SeekableSource;
import app.hydrate.ByteCoder;
import util.core.StreamException;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A stream cipher keyed by a seed (AES in counter mode): the same bytes in either direction,
 * and the length stays.
 * A seed of 16, 24 or 32 bytes is the AES key; other lengths are hashed to one.
 */
public class SeedCipher implements ByteCoder {

    private final byte[] key;

    public SeedCipher(byte[] seed) {
        if (seed == null) throw new NullPointerException();
        int n = seed.length;
        this.key = (n == 16 || n == 24 || n == 32) ? seed.clone() : sha256(seed);
    }

    private static byte[] sha256(byte[] data) {
        try {
            return java.security.MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new CipherException(e.getMessage());
        }
    }

    private Cipher cipherAt(long position) {
        try {
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            byte[] iv = new byte[16];
            long block = position / 16;
            for (int i = 15; i >= 8; i--) {
                iv[i] = (byte) block;
                block >>>= 8;
            }
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            int skip = (int) (position % 16);
            if (skip > 0) c.update(new byte[skip]);
            return c;
        } catch (GeneralSecurityException e) {
            throw new CipherException(e.getMessage());
        }
    }

    public void encryptInPlace(byte[] data) {
        byte[] out = cipherAt(0).update(data);
        if (out != null) System.arraycopy(out, 0, data, 0, out.length);
    }

    public void decryptInPlace(byte[] data) {
        encryptInPlace(data);
    }

    @Override
    public byte[] transform(byte[] data, boolean forward) {
        byte[] copy = Arrays.copyOf(data, data.length);
        encryptInPlace(copy);
        return copy;
    }

    @Override
    public boolean accepts(boolean forward) {
        return true;
    }

    @Override
    public SeekableSource wrap(final SeekableSource source, boolean forward) {
        final int base = source.getPosition();
        return new SeekableSource() {
            private Cipher cipher;

            @Override
            public int read2(byte[] buf, int start, int len) throws StreamException {
                if (cipher == null) cipher = cipherAt(source.getPosition() - base);
                int n = source.read2(buf, start, len);
                if (n > 0) {
                    byte[] out = cipher.update(buf, start, n);
                    if (out != null) System.arraycopy(out, 0, buf, start, out.length);
                }
                return n;
            }

            @Override
            public int getLength() {
                return source.getLength();
            }

            @Override
            public int getPosition() {
                return source.getPosition();
            }
        };
    }
}
