package com.JalnoVo.Parole.crypt;

/** The crypter of type 15 (Keypa). */
public class KeypaCrypter extends Crypter {

	public KeypaCrypter( String keyText ) {
		super( 15, keyText );
	}
}
