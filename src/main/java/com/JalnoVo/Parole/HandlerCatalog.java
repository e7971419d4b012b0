package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;

/**
 * A record type of the vault format that ParoleMessage registers under its number; it keeps
 * no fields of its own.
 */
public class HandlerCatalog extends BaseStream {

	protected HandlerCatalog( Context3 $ ) {
		super( $, true );
	}

	public static class Record44 extends BaseStream {
		protected Record44( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record45 extends BaseStream {
		protected Record45( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record47 extends BaseStream {
		protected Record47( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record49 extends BaseStream {
		protected Record49( Context3 $ ) {
			super( $, true );
		}
	}
}
