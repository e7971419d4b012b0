package com.JalnoVo.Parole;

/** Sets flags on a node and tells the vault's listeners that the node's state changed. */
public class Broadcast {

	private final SyncVault vault;
	private long flags;

	public Broadcast( SyncVault vault ) {
		this.vault = vault;
	}

	public Broadcast withFlag( int flag ) {
		flags |= 1L << flag;
		return this;
	}

	public void send( Knoten node ) {
		if( node == null ) return;
		node.setFlags( node.getFlags() | flags );
		if( vault != null ) vault.notifyNodeState( node );
	}
}
