package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;

/**
 * One change in a vault's journal, kept until every peer has acknowledged it.
 */
public class JournalEntry extends BaseStream {

	public JournalEntry( ObjectDomain $ ) {
		super( $, true );
	}

	protected JournalEntry( Context3 $ ) {
		super( $, true );
	}

	/** Hands the change to a replication that goes to peer. */
	public void send( ObjectDomain.ReplicationBuilder builder, VaultItem peer, Journal.Cursor cursor ) {
	}

	/** A batch ends after this entry. */
	public boolean endsBatch() {
		return false;
	}

	/** The peer must answer before entries after this one are sent. */
	public boolean needsReply() {
		return false;
	}

	/** Adds the entry to the journal of its vault (nothing while the vault does not sync). */
	public void post() {
		SyncVault vault= ParoleMessage.entityFromMessage( getDomain() );
		if( vault != null ) vault.opQueue.add( this );
	}
}
