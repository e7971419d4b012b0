package com.JalnoVo.Parole;

import app.hydrate.Context3;

/**
 * The root of a vault's tree, and the group of the nodes that stand in no other.
 */
public class RootNode extends GroupNode {

	public RootNode( SyncVault vault ) {
		super( vault );
	}

	protected RootNode( Context3 $ ) {
		super( $ );
	}
}
