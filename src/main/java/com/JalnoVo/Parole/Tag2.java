package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;

/**
 * A record type of the vault format that ParoleMessage registers under its number; it keeps
 * no fields of its own.
 */
public class Tag2 extends BaseStream {

	protected Tag2( Context3 $ ) {
		super( $, true );
	}

	public static class Record160 extends BaseStream {
		protected Record160( Context3 $ ) {
			super( $, true );
		}
	}
}
