package com.JalnoVo.Parole;

import app.hydrate.ObjectDomain;
import app.hydrate.SegmentList;
import core.app.threads.Step;

/**
 * The rows of a tree view: the start node and, depth first, the children of every expanded node
 * below it. While rows are dragged (move mode) the list is not reloaded; the reload waits for the
 * end of the move.
 */
public class TreeSession extends TaskListBase {

	private ObjectDomain.Ref<Knoten> startRef;
	private boolean moveMode;

	public TreeSession( SyncVault vault ) {
		super( vault, new SegmentList<Knoten>() );
	}

	/** The node the tree starts at. */
	public Knoten getRootItem() {
		return ObjectDomain.resolve( startRef );
	}

	public void setStart( Knoten start ) {
		if( ObjectDomain.refersTo( start, startRef ) ) return;
		startRef = ObjectDomain.refOf( start );
		markChanged();
	}

	/** The end of a move loads the rows again: a dropped row's node has moved in the tree. */
	public void setMoveMode( boolean on ) {
		moveMode = on;
		if( !on ) markChanged();
	}

	@Override
	protected void markChanged() {
		if( moveMode ) return;
		super.markChanged();
	}

	public void close() {
		release();
	}

	private void addRows( Knoten node ) {
		addNode( node );
		if( !node.isExpanded() ) return;
		for( Knoten child : node.getChildren() )
			if( child != null && child.isLive() ) addRows( child );
	}

	@Override
	protected Step firstStep() {
		return new Step() {
			@Override
			public Step next() {
				Knoten start = getRootItem();
				if( start != null ) addRows( start );
				return stateIdle;
			}
		};
	}
}
