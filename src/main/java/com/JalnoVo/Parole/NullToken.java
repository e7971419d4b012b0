package com.JalnoVo.Parole;

import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.SeekableSource;
import app.hydrate.Token;

/**
 * The token of last resort that every vault keeps at the end of its list: it codes nothing.
 */
public class NullToken extends Token {

	public NullToken( ObjectDomain $ ) {
		super( $, true );
	}

	protected NullToken( Context3 $ ) {
		super( $, true );
	}

	@Override
	public SeekableSource wrap( SeekableSource source, boolean forward ) {
		return source;
	}
}
