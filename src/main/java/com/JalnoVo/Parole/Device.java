package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;

/**
 * A device that takes part in a vault's sync.
 */
public class Device extends BaseStream {

	String  name;

	public String getName() {
		return name;
	}

	public Device( ObjectDomain $ ) {
		super( $, true );
	}

	protected Device( Context3 $ ) {
		super( $, true );
	}
}
