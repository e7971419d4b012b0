package com.JalnoVo.Parole.crypt;

import com.JalnoVo.Parole.crypto.PassKey;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Codes data with a key typed as text, the way a vault's password codes its key: the key text
 * gives a PassKey of the crypter's type (the same text always the same key), which seals the data.
 */
public abstract class Crypter {

	private final PassKey key;

	protected Crypter( int type, String keyText ) {
		key= PassKey.derive( type, keyText, saltOf( keyText ) );
	}

	private static byte[] saltOf( String keyText ) {
		try {
			byte[] digest= MessageDigest.getInstance( "SHA-256" ).digest( keyText.getBytes( StandardCharsets.UTF_8 ) );
			return Arrays.copyOf( digest, 16 );
		} catch( NoSuchAlgorithmException e ) {
			throw new IllegalStateException( e );
		}
	}

	public byte[] encrypt( byte[] plain ) {
		return key.wrap( plain );
	}

	/** The data that encrypt sealed; an exception when this key does not open it. */
	public byte[] decrypt( byte[] sealed ) {
		byte[] plain= key.unwrap( sealed );
		if( plain == null ) throw new IllegalArgumentException( "not sealed with this key" );
		return plain;
	}
}
