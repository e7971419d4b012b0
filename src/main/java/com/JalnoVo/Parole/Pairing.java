package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.Token;

/**
 * Pairs a vault's main token with the server's device key, so the two can exchange keys.
 */
public class Pairing extends BaseStream {

	ObjectDomain.Ref<Token>  tokenRef;
	ObjectDomain.Ref<DeviceKey>  serverKeyRef;
	byte[]  secret;

	public Pairing( Token token, DeviceKey serverKey, byte[] secret ) {
		super( token.getDomain(), true );
		tokenRef= ObjectDomain.refOf( token );
		serverKeyRef= ObjectDomain.refOf( serverKey );
		this.secret= secret;
	}

	protected Pairing( Context3 $ ) {
		super( $, true );
	}

	public Token getToken() {
		return ObjectDomain.resolve( tokenRef );
	}

	public DeviceKey getServerKey() {
		return ObjectDomain.resolve( serverKeyRef );
	}
}
