package com.JalnoVo.Parole;

import app.hydrate.ObjectDomain;

import java.util.UUID;

/**
 * A journal as one peer list sees it: what it acknowledged and what was sent to it.
 */
public class JournalView {

	private final Journal  journal;
	private final UUID  peer;

	public JournalView( Journal journal, VaultItem peer ) {
		this.journal= journal;
		this.peer= peer == null ? null : peer.getOrCreateUuid();
	}

	public JournalView( ObjectDomain.Ref<Journal> journal, VaultItem peer ) {
		this( ObjectDomain.resolve( journal ), peer );
	}

	/** The view of the journal of list's vault. */
	public JournalView( VaultItem list ) {
		this( journalOf( list ), list );
	}

	private static Journal journalOf( VaultItem list ) {
		SyncVault vault= ParoleMessage.entityFromStream( list );
		return vault == null ? null : ObjectDomain.resolve( vault.getJournalRef() );
	}

	public Journal.Cursor getAckCursor() {
		long[] m= journal.marksOf( peer, true );
		return new Journal.Cursor( journal, m[0], peer, 0 );
	}

	public Journal.Cursor getSendCursor() {
		long[] m= journal.marksOf( peer, true );
		return new Journal.Cursor( journal, m[1], peer, 1 );
	}

	/** The peer acknowledged every entry (or there is no journal). */
	public boolean isSettled() {
		if( journal == null || peer == null ) return true;
		long[] m= journal.marksOf( peer, false );
		return m == null ? journal.end() == journal.first : m[0] + 1 >= journal.end();
	}

	/** Forgets the peer, so it no longer holds entries back. */
	public void detach() {
		if( journal != null && peer != null && journal.forget( peer ) ) journal.touch();
	}

	public void compact() {
		if( journal != null ) journal.compact();
	}
}
