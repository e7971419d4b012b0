package com.JalnoVo.Parole.crypto;

/**
 * Hands a vault key over to a new password: the key sealed under the new pass key.
 */
public class KeyTransition {

    private final byte[] data;

    private KeyTransition(byte[] data) {
        this.data = data;
    }

    /** null when there is no key to hand over or no new pass key. */
    public static KeyTransition create(byte[] key, PassKey next) {
        if (key == null || next == null) return null;
        return new KeyTransition(next.wrap(key));
    }

    public byte[] getData() {
        return data.clone();
    }
}
