package com.JalnoVo.Parole;

import app.hydrate.Context3;

/**
 * The root of a vault's tree.
 */
public class RootNode extends Knoten {

	public RootNode( SyncVault vault ) {
		super( vault );
	}

	protected RootNode( Context3 $ ) {
		super( $ );
	}
}
