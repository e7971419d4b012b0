package com.JalnoVo.Parole.crypt;

/** The crypter of type 21 (AES), the default of new vaults. */
public class AesCrypter extends Crypter {

	public AesCrypter( String keyText ) {
		super( 21, keyText );
	}
}
