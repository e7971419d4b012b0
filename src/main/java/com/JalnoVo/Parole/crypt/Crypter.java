package com.JalnoVo.Parole.crypt;

import com.JalnoVo.Parole.crypto.PassKey;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Codes data with a key typed as text, the way a vault's password codes its key: the key text
 * gives a PassKey of the crypter's type with a random salt, which seals the data; the salt is kept
 * in front of what it sealed, so the same text opens it again.
 */
public abstract class Crypter {

	private static final int SALT = 16;

	private final int type;
	private final String keyText;
	private final PassKey key;

	protected Crypter( int type, String keyText ) {
		this.type= type;
		this.keyText= keyText;
		key= PassKey.create( type, keyText );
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
		byte[] sealed= key.wrap( plain );
		byte[] out= Arrays.copyOf( key.getSalt(), SALT + sealed.length );
		System.arraycopy( sealed, 0, out, SALT, sealed.length );
		return out;
	}

	/** The data that encrypt sealed; an exception when this key does not open it. */
	public byte[] decrypt( byte[] sealed ) {
		PassKey k= sealed.length < SALT ? null : PassKey.derive( type, keyText, Arrays.copyOf( sealed, SALT ) );
		byte[] plain= k == null ? null : k.unwrap( Arrays.copyOfRange( sealed, SALT, sealed.length ) );
		// data sealed before its salt was kept with it took the salt from the key text
		if( plain == null ) plain= PassKey.derive( type, keyText, saltOf( keyText ) ).unwrap( sealed );
		if( plain == null ) throw new IllegalArgumentException( "not sealed with this key" );
		return plain;
	}
}
