package com.JalnoVo.Parole;

import app.hydrate.ObjectDomain;
import app.hydrate.SegmentList;
import core.app.threads.Step;

/**
 * The live children of a node, in the node's order; deep also lists, after each child that holds
 * others, that child's own children (an overview of a folder of folders).
 */
public class ChildList extends TaskListBase {

	private final ObjectDomain.Ref<Knoten> nodeRef;
	private final boolean deep;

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
	protected Step firstStep() {
		return new Step() {
			@Override
			public Step next() {
				Knoten node = getNode();
				if( node != null )
					for( Knoten child : node.getChildren() ) {
						if( child == null || !child.isLive() ) continue;
						addNode( child );
						if( deep )
							for( Knoten sub : child.getChildren() )
								if( sub != null && sub.isLive() ) addNode( sub );
					}
				return stateIdle;
			}
		};
	}
}
