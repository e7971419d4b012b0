package com.JalnoVo.Parole.crypto;

import java.io.UnsupportedEncodingException;

/**
 * The coding sides that data moves between (CipherData.recode decodes with one, encodes with the other).
 */
public final class CipherKit {

    private CipherKit() {}

    public interface Side {
        byte[] encode(byte[] plain) throws UnsupportedEncodingException;

        byte[] decode(byte[] coded) throws UnsupportedEncodingException;
    }
}
