package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;

/**
 * The sync options of a vault; a legacy vault syncs in the old format.
 */
public class SyncOptions extends BaseStream {

	boolean  legacy;

	public boolean isLegacy() {
		return legacy;
	}

	public void setLegacy( boolean legacy ) {
		this.legacy= legacy;
		touch();
	}

	public SyncOptions( ObjectDomain $ ) {
		super( $, true );
	}

	protected SyncOptions( Context3 $ ) {
		super( $, true );
	}
}
