package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;

/**
 * An index of a list, kept with the list (VaultItem.indexes) and sent along with the list's
 * state when it is replicated (DocumentSync.PageStateTask).
 */
public class Index extends BaseStream {

	public Index( ObjectDomain $ ) {
		super( $, true );
	}

	protected Index( Context3 $ ) {
		super( $, false );
	}
}
