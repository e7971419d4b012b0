package com.JalnoVo.Parole.crypto;

import app.hydrate.CipherException;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A key derived from a password (PBKDF2 with a random salt). The type picks the work factor.
 * It wraps other keys (AES-GCM), so that only the same password opens them again.
 */
public class PassKey {

    private static final int SALT = 16;
    private static final int IV = 12;

    private final int type;
    private final byte[] salt;
    private final byte[] key;

    private PassKey(int type, byte[] salt, byte[] key) {
        this.type = type;
        this.salt = salt;
        this.key = key;
    }

    /** A new key for password with a fresh salt; null for an empty password. */
    public static PassKey create(int type, String password) {
        byte[] salt = new byte[SALT];
        new SecureRandom().nextBytes(salt);
        return derive(type, password, salt);
    }

    /** The key that password gives with this type and salt; null for an empty password. */
    public static PassKey derive(int type, String password, byte[] salt) {
        if (password == null || password.isEmpty() || salt == null) return null;
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, rounds(type), 256);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return new PassKey(type, salt.clone(), key);
        } catch (GeneralSecurityException e) {
            throw new CipherException(e.getMessage());
        }
    }

    private static int rounds(int type) {
        return type <= 0 ? 1000 : 1000 * Math.min(type, 20);
    }

    public int getType() {
        return type;
    }

    public byte[] getSalt() {
        return salt.clone();
    }

    public byte[] getKey() {
        return key.clone();
    }

    /** True when password gives this same key. */
    public boolean matches(String password) {
        PassKey other = derive(type, password, salt);
        return other != null && MessageDigest.isEqual(other.key, key);
    }

    /** data sealed under this key: a random IV, then AES-GCM. */
    public byte[] wrap(byte[] data) {
        try {
            byte[] iv = new byte[IV];
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = c.doFinal(data);
            byte[] out = Arrays.copyOf(iv, IV + sealed.length);
            System.arraycopy(sealed, 0, out, IV, sealed.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new CipherException(e.getMessage());
        }
    }

    /** The data that wrap sealed, or null when this key does not open it. */
    public byte[] unwrap(byte[] sealed) {
        if (sealed == null || sealed.length < IV + 16) return null;
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, sealed, 0, IV));
            return c.doFinal(sealed, IV, sealed.length - IV);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
