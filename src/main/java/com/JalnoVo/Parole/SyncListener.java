package com.JalnoVo.Parole;

import app.threads.Signal;

/**
 * Hears the changes of a vault: its content, its current node, its state, and its close. The
 * signal tells when the listener finished what it started.
 */
public interface SyncListener {

	void onChanged();

	void onCurrentChanged();

	/** node is the node whose state changed, null for the vault's own state. */
	void onStateChanged( Knoten node );

	void onNodeAdded( Knoten node );

	void onClosed();

	Signal getSignal();
}
