package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;

/**
 * A record type of the vault format that ParoleMessage registers under its number; it keeps
 * no fields of its own.
 */
public class IdentityTable extends BaseStream {

	protected IdentityTable( Context3 $ ) {
		super( $, true );
	}

	public static class Record94 extends BaseStream {
		protected Record94( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record95 extends BaseStream {
		protected Record95( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record96 extends BaseStream {
		protected Record96( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record122 extends BaseStream {
		protected Record122( Context3 $ ) {
			super( $, true );
		}
	}
}
