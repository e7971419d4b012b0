package com.JalnoVo.Parole;

import app.hydrate.Context3;
import app.hydrate.Token;
import app.hydrate.WrappedList;

/**
 * The token of one device of a vault's owner; it trusts the tokens of the owner's other devices
 * that were paired with it, so keys can be shared with them.
 */
public class DeviceToken extends KeyAccess {

	WrappedList<Token>  trusted= new WrappedList<Token>();

	public DeviceToken( DeviceKey key ) {
		super( key );
	}

	protected DeviceToken( Context3 $ ) {
		super( $ );
	}

	public boolean trusts( Token other ) {
		return other != null && ( other == this || trusted.contains( other ) );
	}

	public void trust( Token other ) {
		if( other == null || trusts( other ) ) return;
		trusted.add( other );
		touch();
	}

	/**
	 * Trusts the device of the vault in $, so that keys can be shared with it (see
	 * EncryptedPayload.attachTo); its device token, or null when that vault has none.
	 */
	public Token attachTo( ParoleMessage $ ) {
		SyncVault target= ParoleMessage.entityFromMessage( $ );
		Token device= target == null ? null : target.getDevice0();
		if( device == null ) return null;
		trust( device );
		return device;
	}
}
