package com.JalnoVo.Parole;

import app.hydrate.ObjectDomain;
import app.hydrate.SegmentList;
import core.app.threads.Step;

/** The live nodes that a favourites node links to (its items), in the order they were added. */
public class FavoritesList extends TaskListBase {

	private final ObjectDomain.Ref<Knoten> nodeRef;

	public FavoritesList( Knoten favorites ) {
		super( favorites == null ? null : favorites.getVault(), new SegmentList<Knoten>() );
		this.nodeRef = ObjectDomain.refOf( favorites );
	}

	public void close() {
		release();
	}

	@Override
	protected Step firstStep() {
		return new Step() {
			@Override
			public Step next() {
				Knoten node = ObjectDomain.resolve( nodeRef );
				if( node != null )
					for( Knoten k : node.getLinks() )
						if( k != null && k.isLive() ) addNode( k );
				return stateIdle;
			}
		};
	}
}
