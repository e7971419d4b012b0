package com.JalnoVo.Parole;

import app.hydrate.Context3;
import app.hydrate.ObjectDomain;

/**
 * The key of a vault's root values (its own address and names), made once per vault.
 */
public class RootKey extends RemoteToken {

	public RootKey( ObjectDomain $ ) {
		super( $ );
	}

	protected RootKey( Context3 $ ) {
		super( $ );
	}
}
