package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;

/**
 * A record type of the vault format that ParoleMessage registers under its number; it keeps
 * no fields of its own.
 */
public class KeyStore extends BaseStream {

	protected KeyStore( Context3 $ ) {
		super( $, true );
	}

	public static class Record192 extends BaseStream {
		protected Record192( Context3 $ ) {
			super( $, true );
		}
	}
}
