package com.JalnoVo.Parole;

import android.os.Handler;
import android.os.Looper;

import app.hydrate.BaseStream;
import app.hydrate.ObjectDomain;
import app.hydrate.SegmentList;
import app.threads.Signal;
import core.app.threads.Step;

/**
 * A list of nodes shown to the user. A subclass loads it in a chain of steps that starts at
 * {@link #firstStep()} and ends by putting the nodes into {@link #handler}, the list that the view
 * shows and whose moves it writes back. After a refresh the view is registered with its vault's
 * domain, which refreshes it again after the next save, and listens to its vault: a node added or
 * whose state changed (expanded or collapsed) loads it again.
 */
public abstract class BaseListView implements SyncListener {

	/** The list shown; a subclass of SegmentList that writes moves back to the nodes. */
	protected final SegmentList<Knoten> handler;
	private BaseStream owner;
	/** The list loads on the caller's thread, so it is idle whenever the vault asks. */
	private final Signal idle = new Signal( true );

	protected BaseListView( BaseStream owner, SegmentList<Knoten> handler ) {
		this.owner = owner;
		this.handler = handler;
	}

	/** The first step of the chain that loads the list. */
	protected abstract Step firstStep();

	/** Empties the list before it is loaded again. */
	protected void resetItems() {
		handler.clear();
	}

	/** Lets go of what the list shows; subclasses also drop their source. */
	public void reset() {
		resetItems();
	}

	/** The list shown, for the adapter of a list view. */
	public SegmentList<Knoten> getItems() {
		return handler;
	}

	public SyncVault getVault() {
		return owner == null ? null : ParoleMessage.entityFromStream( owner );
	}

	/** Loads the list again, running its steps to the end; from another thread on the main thread. */
	public void refresh() {
		if( owner == null ) return;
		if( Looper.myLooper() != Looper.getMainLooper() ) {
			new Handler( Looper.getMainLooper() ).post( this::refresh );
			return;
		}
		resetItems();
		for( Step step = firstStep(); step != null; step = step.next() ) {
		}
		ObjectDomain domain = owner.getDomain();
		// Under the list's lock: a save on a sync thread goes through the list and empties it.
		if( domain instanceof ParoleMessage ) {
			app.data.WeakRefList<BaseListView> views = ((ParoleMessage) domain).getViews();
			synchronized( views ) { views.add( 0, this ); }
		}
		SyncVault vault = getVault();
		if( vault != null ) vault.addListener( this );
	}

	/** What the list shows has changed: it is loaded again. */
	protected void markChanged() {
		refresh();
	}

	/** Ends the view: it is no longer loaded. */
	public void release() {
		SyncVault vault = getVault();
		if( vault != null ) vault.removeListener( this );
		owner = null;
		resetItems();
	}

	public void onStateChanged( Knoten node ) {
		// On the main thread, as refresh: set from a sync thread, the node met a list being loaded again.
		if( Looper.myLooper() != Looper.getMainLooper() ) {
			new Handler( Looper.getMainLooper() ).post( () -> onStateChanged( node ) );
			return;
		}
		markChanged();
		// The node set again at its place: the list's views show it anew (a changed title).
		int at = handler.indexOf( node );
		if( at >= 0 ) handler.set( at, node );
	}

	public void onChanged() {
	}

	public void onCurrentChanged() {
	}

	public void onNodeAdded( Knoten node ) {
		markChanged();
	}

	public void onClosed() {
	}

	public Signal getSignal() {
		return idle;
	}
}
