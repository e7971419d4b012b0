package com.JalnoVo.Parole.crypto;

import app.hydrate.CipherException;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * An RSA key in its two halves: the seed is the public half, the key the private one. While the
 * private half is not known the key is private (locked).
 * <p/>
 * encrypt codes a block with the private half and decrypt reverses it with the public half;
 * encryptOther codes with the public half and decryptOther reverses it with the private half.
 * A plain block of plainSize bytes becomes one cipher block of cipherSize bytes.
 */
public class CipherHalf {

    private static final String CIPHER = "RSA/ECB/PKCS1Padding";

    private final byte[] seed;
    private final PublicKey publicKey;
    private PrivateKey privateKey;
    private final int kind;

    private CipherHalf(byte[] seed, PublicKey publicKey, PrivateKey privateKey, int kind) {
        this.seed = seed;
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        this.kind = kind;
    }

    /** A new pair of kind * 1024 bits. */
    public static CipherHalf create(int kind) throws NoSuchAlgorithmException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024 * Math.max(kind, 1));
        KeyPair pair = g.generateKeyPair();
        return new CipherHalf(pair.getPublic().getEncoded(), pair.getPublic(), pair.getPrivate(), kind);
    }

    public static CipherHalf generate(int kind) throws NoSuchAlgorithmException {
        return create(kind);
    }

    /** The public half from its encoded form (getPublic); null when data is none or not a key. */
    public static CipherHalf parse(byte[] data) {
        if (data == null) return null;
        try {
            return fromSeed(data);
        } catch (CipherException e) {
            return null;
        }
    }

    /** The public half alone: private until unlocked with its key. */
    public static CipherHalf fromSeed(byte[] seed) {
        if (seed == null) throw new CipherException("seed");
        try {
            PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(seed));
            return new CipherHalf(seed.clone(), pub, null, 0);
        } catch (GeneralSecurityException e) {
            throw new CipherException("seed");
        }
    }

    /** Reads the form of toString: the seed, and the key after a '.' when it is known. */
    public static CipherHalf parse(String text) {
        if (text == null) throw new CipherException("token");
        int dot = text.indexOf('.');
        try {
            CipherHalf half = fromSeed(Base64.getUrlDecoder().decode(dot < 0 ? text : text.substring(0, dot)));
            if (dot >= 0) half.unlock(Base64.getUrlDecoder().decode(text.substring(dot + 1)));
            return half;
        } catch (IllegalArgumentException e) {
            throw new CipherException("token");
        }
    }

    @Override
    public String toString() {
        String s = Base64.getUrlEncoder().withoutPadding().encodeToString(seed);
        byte[] key = getKey();
        return key == null ? s : s + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(key);
    }

    /** Parts 0 and 1 are the public half's text, part 2 the private half's (null while private). */
    public String part(int n) {
        String s = toString();
        int dot = s.indexOf('.');
        if (n < 2) return dot < 0 ? s : s.substring(0, dot);
        return dot < 0 ? null : s.substring(dot + 1);
    }

    public int getKind() {
        return kind;
    }

    public byte[] getSeed() {
        return seed.clone();
    }

    /** The private half in its encoded form, or null while private. */
    public byte[] getKey() {
        return privateKey == null ? null : privateKey.getEncoded();
    }

    /** True while the private half is not known. */
    public boolean isPrivate() {
        return privateKey == null;
    }

    /** Takes the private half when it belongs to this seed; a wrong or null key changes nothing. */
    public void unlock(byte[] key) {
        if (key == null || privateKey != null) return;
        try {
            PrivateKey k = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
            if (((RSAKey) k).getModulus().equals(((RSAKey) publicKey).getModulus())) privateKey = k;
        } catch (GeneralSecurityException | ClassCastException e) {
            // not a key of this pair
        }
    }

    public int cipherSize() {
        return (((RSAKey) publicKey).getModulus().bitLength() + 7) / 8;
    }

    public int plainSize() {
        return cipherSize() - 11;
    }

    public byte[] encrypt(byte[] block) {
        return crypt(Cipher.ENCRYPT_MODE, privateHalf(), block);
    }

    public byte[] decrypt(byte[] block) {
        return crypt(Cipher.DECRYPT_MODE, publicKey, block);
    }

    public byte[] encryptOther(byte[] block) {
        return crypt(Cipher.ENCRYPT_MODE, publicKey, block);
    }

    public byte[] decryptOther(byte[] block) {
        return crypt(Cipher.DECRYPT_MODE, privateHalf(), block);
    }

    /** The public half in its encoded form (the seed). */
    public byte[] getPublic() {
        return getSeed();
    }

    /** How many bytes derive takes at most. */
    public int length() {
        return plainSize();
    }

    /** data coded with the private half: only this side can make it. */
    public byte[] derive(byte[] data) {
        return encrypt(data);
    }

    /** What derive made from data, recovered with the public half; this is how a proof is checked. */
    public byte[] sign(byte[] derived) {
        return decrypt(derived);
    }

    /** True when signature is this key's SHA256withRSA signature of data. */
    public boolean verify(byte[] data, byte[] signature) {
        if (data == null || signature == null) return false;
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(publicKey);
            s.update(data);
            return s.verify(signature);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /** A stable id per index, from the public half alone. */
    public UUID deriveId(int index) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(seed);
            md.update(ByteBuffer.allocate(4).putInt(index).array());
            ByteBuffer b = ByteBuffer.wrap(md.digest());
            return new UUID(b.getLong(), b.getLong());
        } catch (GeneralSecurityException e) {
            throw new CipherException(e.getMessage());
        }
    }

    private PrivateKey privateHalf() {
        if (privateKey == null) throw new CipherException("private");
        return privateKey;
    }

    private static byte[] crypt(int mode, Key key, byte[] block) {
        if (block == null) throw new CipherException("block");
        try {
            Cipher c = Cipher.getInstance(CIPHER);
            c.init(mode, key);
            return c.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new CipherException("data");
        }
    }
}
