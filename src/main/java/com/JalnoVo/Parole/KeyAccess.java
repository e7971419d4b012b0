package com.JalnoVo.Parole;

import app.hydrate.CipherException;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.SeekableSource;
import app.hydrate.Token;

/**
 * Codes values with a device key (the vault's own, or the server's): usable while the key's
 * private half is known.
 */
public class KeyAccess extends Token {

	ObjectDomain.Ref<DeviceKey>  keyRef;

	public KeyAccess( DeviceKey key ) {
		super( key.getDomain(), true );
		keyRef= ObjectDomain.refOf( key );
	}

	protected KeyAccess( Context3 $ ) {
		super( $, true );
	}

	public DeviceKey getDeviceKey() {
		return ObjectDomain.resolve( keyRef );
	}

	@Override
	public boolean isUsable( boolean forDecryption ) {
		DeviceKey key= getDeviceKey();
		return key != null && key.isUsable( forDecryption );
	}

	@Override
	public SeekableSource wrap( SeekableSource source, boolean forward ) {
		DeviceKey key= getDeviceKey();
		if( key == null ) throw new CipherException( "no key" );
		return key.wrap( source, forward );
	}
}
