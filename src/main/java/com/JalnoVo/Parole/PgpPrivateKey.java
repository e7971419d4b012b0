package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.StringCodecs;

/**
 * A PGP secret key entry of a credential: the normalized address it belongs to, the secret text
 * guarded by a token, and the level the remote side reported for it.
 */
public class PgpPrivateKey extends BaseStream {

	String name;
	StringCodecs<String> secret;
	byte level;
	/** Bit 1: encrypt mail with this key, bit 2: sign mail with it. */
	byte usage;

	public PgpPrivateKey( ObjectDomain domain, String name, StringCodecs<String> secret ) {
		super( domain, true );
		this.name = name;
		this.secret = secret;
	}

	protected PgpPrivateKey( Context3 $ ) {
		super( $, false );
	}

	/** The normalized address of the key. */
	public String name() {
		return name;
	}

	/** The secret text, or null when it cannot be read. */
	public String value() {
		return StringCodecs.valueOf( secret );
	}

	public byte getLevel() {
		return level;
	}

	public boolean isEncrypted() {
		return ( usage & 1 ) != 0;
	}

	public boolean isSigned() {
		return ( usage & 2 ) != 0;
	}

	public void setEncrypt( boolean encrypt ) {
		setUsage( 1, encrypt );
	}

	public void setSign( boolean sign ) {
		setUsage( 2, sign );
	}

	private void setUsage( int bit, boolean on ) {
		byte value = (byte)( on ? usage | bit : usage & ~bit );
		if( value == usage ) return;
		usage = value;
		markModified();
	}

	/** Takes the level that the remote side reported. */
	public void setRemote( byte level ) {
		if( this.level == level ) return;
		this.level = level;
		markModified();
	}
}
