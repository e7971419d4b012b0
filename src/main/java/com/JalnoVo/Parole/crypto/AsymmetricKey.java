package com.JalnoVo.Parole.crypto;

import app.hydrate.CipherException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * An RSA key: the public half alone, or the pair. Sizes are given in steps of 512 bits.
 */
public class AsymmetricKey {

    private final PublicKey publicKey;
    private final PrivateKey privateKey;

    private AsymmetricKey(PublicKey publicKey, PrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    /** A new pair of steps * 512 bits. */
    public static AsymmetricKey create(int steps) throws NoSuchAlgorithmException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(512 * Math.max(steps, 2));
        KeyPair pair = g.generateKeyPair();
        return new AsymmetricKey(pair.getPublic(), pair.getPrivate());
    }

    /** The public key in its encoded form (getPublic), or null when data is none. */
    public static AsymmetricKey parse(byte[] data) {
        if (data == null) return null;
        try {
            return new AsymmetricKey(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(data)), null);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** A pair from the encoded public and private halves (getPublic, getPrivate). */
    public static AsymmetricKey parse(byte[] publicData, byte[] privateData) {
        AsymmetricKey pub = parse(publicData);
        if (pub == null || privateData == null) return pub;
        try {
            return new AsymmetricKey(pub.publicKey, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateData)));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    public byte[] getPublic() {
        return publicKey.getEncoded();
    }

    public byte[] getPrivate() {
        return privateKey == null ? null : privateKey.getEncoded();
    }

    public boolean hasPrivate() {
        return privateKey != null;
    }

    /** The modulus length in bytes. */
    public int length() {
        return (((RSAKey) publicKey).getModulus().bitLength() + 7) / 8;
    }

    /** The signature of data with the private half: proof that this side holds it. */
    public byte[] derive(byte[] data) {
        if (privateKey == null) throw new CipherException("private");
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initSign(privateKey);
            s.update(data);
            return s.sign();
        } catch (GeneralSecurityException e) {
            throw new CipherException(e.getMessage());
        }
    }

    /** True when signature is this key's signature of data. */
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
}
