package com.JalnoVo.Parole;

import app.hydrate.CipherException;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.SeekableSource;
import app.hydrate.Token;
import com.JalnoVo.Parole.crypto.SeedCipher;

import java.security.SecureRandom;

/**
 * The key of a vault's root values (its own address and names), made once per vault.
 */
public class RootKey extends Token {

	byte[]  key;

	public RootKey( ObjectDomain $ ) {
		super( $, true );
		key= new byte[32];
		new SecureRandom().nextBytes( key );
	}

	protected RootKey( Context3 $ ) {
		super( $, true );
	}

	public void setKey( byte[] key ) {
		this.key= key;
		touch();
	}

	@Override
	public boolean isUsable( boolean forDecryption ) {
		return key != null;
	}

	@Override
	public SeekableSource wrap( SeekableSource source, boolean forward ) {
		if( key == null ) throw new CipherException( "no key" );
		return new SeedCipher( key ).wrap( source, forward );
	}
}
