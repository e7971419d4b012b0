/*
 * Checked exception that carries a one-byte code for the caller.
 */
package com.JalnoVo.Parole;

public class VersionException extends Exception {

    public final byte code;

    public VersionException(byte code) {
        this.code = code;
    }
}
