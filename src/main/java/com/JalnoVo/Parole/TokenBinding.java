package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.Token;

/**
 * Binds a vault's state to the main token that was current when it was made; a new main token
 * gets a new binding.
 */
public class TokenBinding extends BaseStream {

	ObjectDomain.Ref<Token>  tokenRef;

	public TokenBinding( Token token ) {
		super( token.getDomain(), true );
		tokenRef= ObjectDomain.refOf( token );
	}

	protected TokenBinding( Context3 $ ) {
		super( $, true );
	}

	public Token getToken() {
		return ObjectDomain.resolve( tokenRef );
	}
}
