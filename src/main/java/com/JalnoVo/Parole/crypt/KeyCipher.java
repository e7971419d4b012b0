package com.JalnoVo.Parole.crypt;

/**
 * A cipher that codes a buffer in place, the length kept; decrypting undoes encrypting.
 */
public interface KeyCipher {

	void encryptInPlace( byte[] data );

	void decryptInPlace( byte[] data );
}
