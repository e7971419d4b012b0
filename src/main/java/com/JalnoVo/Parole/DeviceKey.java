package com.JalnoVo.Parole;

import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.SeekableSource;
import app.hydrate.Token;
import com.JalnoVo.Parole.crypto.CipherHalf;
import com.JalnoVo.Parole.crypto.SeedCipher;

/**
 * The RSA key (a CipherHalf) of this device (or of the server): the public half is kept in the clear, the private
 * half only while it is known.
 */
public class DeviceKey extends Token {

	byte[]  publicKey;
	byte[]  privateKey;
	ObjectDomain.Ref<Token>  boundRef;

	public DeviceKey( ObjectDomain $, CipherHalf key ) {
		super( $, true );
		publicKey= key.getSeed();
		privateKey= key.getKey();
	}

	protected DeviceKey( Context3 $ ) {
		super( $, true );
	}

	/** The key; with withPrivate the private half is included when it is known. */
	public CipherHalf getKey( boolean withPrivate ) {
		CipherHalf key= CipherHalf.parse( publicKey );
		if( key != null && withPrivate ) key.unlock( privateKey );
		return key;
	}

	/** Ties the key to the token that guards the vault. */
	public void bind( Token token ) {
		if( ObjectDomain.refersTo( token, boundRef ) ) return;
		boundRef= ObjectDomain.refOf( token );
		touch();
	}

	public Token getBound() {
		return ObjectDomain.resolve( boundRef );
	}

	@Override
	public boolean isUsable( boolean forDecryption ) {
		return privateKey != null;
	}

	/** Data coded by this device: the stream cipher keyed by its private half. */
	@Override
	public SeekableSource wrap( SeekableSource source, boolean forward ) {
		if( privateKey == null ) throw new app.hydrate.CipherException( "private" );
		return new SeedCipher( privateKey ).wrap( source, forward );
	}
}
