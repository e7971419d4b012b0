package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;

/**
 * The settings that a vault keeps with its data.
 */
public class VaultSettings extends BaseStream {

	int  options;

	public int getOptions() {
		return options;
	}

	public void setOptions( int options ) {
		this.options= options;
		touch();
	}

	public VaultSettings( ObjectDomain $ ) {
		super( $, true );
	}

	protected VaultSettings( Context3 $ ) {
		super( $, true );
	}
}
