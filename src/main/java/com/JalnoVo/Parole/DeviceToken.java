package com.JalnoVo.Parole;

import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.SeekableSource;
import app.hydrate.Token;
import app.hydrate.WrappedList;

/**
 * The token of one device of a vault's owner; it trusts the tokens of the owner's other devices
 * that were paired with it, so keys can be shared with them.
 */
public class DeviceToken extends Token {

	ObjectDomain.Ref<DeviceKey>  keyRef;
	WrappedList<Token>  trusted= new WrappedList<Token>();

	public DeviceToken( DeviceKey key ) {
		super( key.getDomain(), true );
		keyRef= ObjectDomain.refOf( key );
	}

	protected DeviceToken( Context3 $ ) {
		super( $, true );
	}

	public boolean trusts( Token other ) {
		return other != null && ( other == this || trusted.contains( other ) );
	}

	public void trust( Token other ) {
		if( other == null || trusts( other ) ) return;
		trusted.add( other );
		touch();
	}

	@Override
	public boolean isUsable( boolean forDecryption ) {
		DeviceKey key= ObjectDomain.resolve( keyRef );
		return key != null && key.isUsable( forDecryption );
	}

	@Override
	public SeekableSource wrap( SeekableSource source, boolean forward ) {
		DeviceKey key= ObjectDomain.resolve( keyRef );
		if( key == null ) throw new app.hydrate.CipherException( "no key" );
		return key.wrap( source, forward );
	}
}
