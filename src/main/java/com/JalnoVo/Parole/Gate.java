package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;

/**
 * A gate through which a vault lets others in (a shared access point).
 */
public class Gate extends BaseStream {

	boolean  open;

	public boolean isOpen() {
		return open;
	}

	public Gate( ObjectDomain $ ) {
		super( $, true );
	}

	protected Gate( Context3 $ ) {
		super( $, true );
	}
}
