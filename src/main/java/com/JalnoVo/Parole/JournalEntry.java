package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context2;
import app.hydrate.StreamHandler;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;

import java.util.ArrayList;
import java.util.List;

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

	/**
	 * Hands watchers to a replication: each handles the change with the cursor of the walk, then
	 * the watchers that they queued do. Those made for the send are released once written;
	 * attached ones, which the journal keeps, stay.
	 */
	protected static void dispatch( ObjectDomain.ReplicationBuilder builder, VaultItem peer, List<? extends WatchedNode> watchers, boolean attached ) {
		List<WatchedNode> level= new ArrayList<WatchedNode>( watchers );
		for( boolean first= true; !level.isEmpty(); first= false ) {
			Traversal walk= new Traversal();
			walk.addLevel( level );
			Traversal.Cursor cursor= walk.start();
			for( WatchedNode w; ( w= cursor.next() ) != null; ) w.handleEvent( builder, peer, cursor );
			if( !first || !attached ) for( WatchedNode w: level ) w.release( (byte)2 );
			level= new ArrayList<WatchedNode>( walk.getPending() );
		}
	}

	/** Adds the entry to the journal of its vault (nothing while the vault does not sync). */
	public void post() {
		SyncVault vault= ParoleMessage.entityFromMessage( getDomain() );
		if( vault != null ) vault.opQueue.add( this );
	}
}
