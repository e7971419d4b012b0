package com.JalnoVo.Parole;

import app.hydrate.ObjectDomain;
import app.hydrate.SegmentList;
import core.app.data.ListUpdater;
import core.app.threads.Step;

import java.util.ArrayList;

/**
 * The live children of a node, in the node's order; deep also lists, after each child that holds
 * others, that child's own children (an overview of a folder of folders).
 */
public class ChildList extends BaseListView {

	private final ObjectDomain.Ref<Knoten> nodeRef;
	private final boolean deep;
	private final ArrayList<Knoten> rows = new ArrayList<>();
	private final ListUpdater<Knoten> updater = new ListUpdater<>();

	public ChildList( Knoten node, boolean deep ) {
		super( node == null ? null : node.getVault(), new SegmentList<Knoten>() );
		this.nodeRef = ObjectDomain.refOf( node );
		this.deep = deep;
	}

	public Knoten getNode() {
		return ObjectDomain.resolve( nodeRef );
	}

	public void close() {
		release();
	}

	@Override
	protected void resetItems() {
		super.resetItems();
		rows.clear();
	}

	@Override
	protected Step firstStep() {
		return new Step() {
			@Override
			public Step next() {
				rows.clear();
				Knoten node = getNode();
				if( node != null )
					for( Knoten child : node.getChildren() ) {
						if( child == null || !child.isLive() ) continue;
						rows.add( child );
						if( deep )
							for( Knoten sub : child.getChildren() )
								if( sub != null && sub.isLive() ) rows.add( sub );
					}
				return updater.update( handler, rows, null );
			}
		};
	}
}
