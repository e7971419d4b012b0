package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context2;
import app.hydrate.StreamHandler;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;

/**
 * One change in a vault's journal, kept until every peer has acknowledged it.
 */
public class JournalEntry extends BaseStream implements StreamHandler {

	public JournalEntry( ObjectDomain $ ) {
		super( $, true );
	}

	protected JournalEntry( Context3 $ ) {
		super( $, true );
	}

	/** Hands the change to a replication that goes to peer. */
	public void send( ObjectDomain.ReplicationBuilder builder, VaultItem peer, Journal.Cursor cursor ) {
	}

	/** The list that the entry is about, if any. */
	public ObjectDomain.Ref<VaultItem> getSubjectRef() {
		return null;
	}

	/** A batch ends after this entry. */
	public boolean endsBatch() {
		return false;
	}

	/** The peer must answer before entries after this one are sent. */
	public boolean needsReply() {
		return false;
	}

	/** Replays the change on the vault that receives it; a plain entry changes nothing. */
	@Override
	public void onEvent( ObjectDomain.ReplicationSession session ) {
	}

	@Override
	public BaseStream create( ObjectDomain domain, int kind, Context2 context ) {
		return null;
	}

	@Override
	public void dispose( ObjectDomain domain ) {
	}

	@Override
	public boolean accepts( ObjectDomain domain, int kind, Context2 context ) {
		return false;
	}

	/** Adds the entry to the journal of its vault (nothing while the vault does not sync). */
	public void post() {
		SyncVault vault= ParoleMessage.entityFromMessage( getDomain() );
		if( vault != null ) vault.opQueue.add( this );
	}
}
