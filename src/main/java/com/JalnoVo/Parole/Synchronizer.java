package com.JalnoVo.Parole;

import com.JalnoVo.Parole.SyncVault.SyncState;

/** Keeps a node in step with its synced state: it reloads the node and reports its state. */
public abstract class Synchronizer {

	/** Loads the node again after its data changed from outside. */
	public abstract void refresh();

	public abstract SyncState getSyncState();

	/** Takes state over; false when the node does not take it. */
	public abstract boolean applyState( SyncState state );
}
