package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;

/**
 * An operation that waits for a list to be ready.
 */
public class PendingOp extends BaseStream {

	int  code;

	public int getCode() {
		return code;
	}

	public PendingOp( ObjectDomain $ ) {
		super( $, true );
	}

	protected PendingOp( Context3 $ ) {
		super( $, true );
	}
}
