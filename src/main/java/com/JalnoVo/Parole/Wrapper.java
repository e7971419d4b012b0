package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;

/**
 * One of the two key wrappers of a credential: the primary one or the fallback.
 */
public class Wrapper extends BaseStream {

	ObjectDomain.Ref<Credential>  owner;
	boolean  primary;

	public Wrapper( Credential owner, boolean primary ) {
		super( owner.getDomain(), true );
		this.owner= ObjectDomain.refOf( owner );
		this.primary= primary;
	}

	protected Wrapper( Context3 $ ) {
		super( $, true );
	}

	public boolean isPrimary() {
		return primary;
	}
}
