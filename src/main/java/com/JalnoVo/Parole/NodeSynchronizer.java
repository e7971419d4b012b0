package com.JalnoVo.Parole;

import app.hydrate.TypedList;
import com.JalnoVo.Parole.SyncVault.SyncState;

/** The synchronizer of a node, which hands each step to the node's callback. */
public class NodeSynchronizer extends Synchronizer {

	/** What the node does for its synchronizer. */
	public interface Callback {
		void onRefresh();

		SyncState getSyncState();

		TypedList<FieldEdit> getFields();

		boolean applyState( SyncState state );
	}

	private final Knoten node;
	private final Callback callback;

	public NodeSynchronizer( Knoten node, Callback callback ) {
		this.node = node;
		this.callback = callback;
	}

	public Knoten getNode() {
		return node;
	}

	@Override
	public void refresh() {
		callback.onRefresh();
	}

	@Override
	public SyncState getSyncState() {
		return callback.getSyncState();
	}

	@Override
	public boolean applyState( SyncState state ) {
		return callback.applyState( state );
	}

	/** The fields the node syncs. */
	public TypedList<FieldEdit> getFields() {
		return callback.getFields();
	}
}
