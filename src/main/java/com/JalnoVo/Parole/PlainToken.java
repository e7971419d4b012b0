package com.JalnoVo.Parole;

import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.SeekableSource;
import app.hydrate.Token;

/**
 * The main token of a vault without a password: data is kept as it is.
 */
public class PlainToken extends Token {

	public PlainToken( ObjectDomain $ ) {
		super( $, true );
	}

	protected PlainToken( Context3 $ ) {
		super( $, true );
	}

	@Override
	public SeekableSource wrap( SeekableSource source, boolean forward ) {
		return source;
	}
}
