package com.JalnoVo.Parole;

import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.SeekableSource;
import app.hydrate.Token;

/**
 * The token of values that live in a temporary store only, until a node moves them into the
 * vault's pending store (TagContainer.prepareFrames).
 */
public class TempStore extends Token {

	public TempStore( ObjectDomain $ ) {
		super( $, true );
	}

	protected TempStore( Context3 $ ) {
		super( $, true );
	}

	@Override
	public SeekableSource wrap( SeekableSource source, boolean forward ) {
		return source;
	}
}
