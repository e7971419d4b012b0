package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;

/**
 * A record type of the vault format that ParoleMessage registers under its number; it keeps
 * no fields of its own.
 */
public class Record61 extends BaseStream {

	protected Record61( Context3 $ ) {
		super( $, true );
	}

	public static class Record137 extends BaseStream {
		protected Record137( Context3 $ ) {
			super( $, true );
		}
	}
}
