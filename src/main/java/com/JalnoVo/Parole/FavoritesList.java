package com.JalnoVo.Parole;

import app.hydrate.ObjectDomain;
import app.hydrate.SegmentList;
import core.app.data.ListUpdater;
import core.app.threads.Step;

import java.util.ArrayList;

/** The live nodes that a favourites node links to (its items), in the order they were added. */
public class FavoritesList extends BaseListView {

	private final ObjectDomain.Ref<Knoten> nodeRef;
	private final ArrayList<Knoten> rows = new ArrayList<>();
	private final ListUpdater<Knoten> updater = new ListUpdater<>();

	public FavoritesList( Knoten favorites ) {
		super( favorites == null ? null : favorites.getVault(), new SegmentList<Knoten>() );
		this.nodeRef = ObjectDomain.refOf( favorites );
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
				Knoten node = ObjectDomain.resolve( nodeRef );
				if( node != null )
					for( Knoten k : node.getLinks() )
						if( k != null && k.isLive() ) rows.add( k );
				return updater.update( handler, rows, null );
			}
		};
	}
}
