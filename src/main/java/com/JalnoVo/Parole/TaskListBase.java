package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.SegmentList;
import core.app.data.ListUpdater;
import core.app.threads.Step;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A list view that collects its nodes with {@link #addNode(Knoten)} and shows them in the order of
 * its comparator (or as added, when it has none) once the chain reaches {@link #stateIdle}.
 */
public abstract class TaskListBase extends BaseListView {

	protected Comparator<Knoten> comparator;
	private final ArrayList<Knoten> nodes = new ArrayList<Knoten>();
	private final ListUpdater<Knoten> updater = new ListUpdater<Knoten>();

	protected TaskListBase( BaseStream owner, SegmentList<Knoten> handler ) {
		super( owner, handler );
	}

	/** The last step: the collected nodes, sorted, become the list. */
	protected final Step stateIdle = new Step() {
		@Override
		public Step next() {
			if( comparator != null ) Collections.sort( nodes, comparator );
			return updater.update( handler, nodes, null );
		}
	};

	protected void addNode( Knoten node ) {
		if( node != null && !nodes.contains( node ) ) nodes.add( node );
	}

	/** Only the collected nodes: the updater brings the list shown to the new ones, so rows that stay keep their places. */
	@Override
	protected void resetItems() {
		nodes.clear();
	}

	/** The end of the list: what it shows goes too. */
	@Override
	public void release() {
		super.release();
		handler.clear();
	}

	/** Loads the list again and tells subclasses through onRefresh. */
	public void refreshView() {
		refresh();
		onRefresh();
	}

	protected void onRefresh() {
	}
}
