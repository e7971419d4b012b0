package com.JalnoVo.Parole;

import app.hydrate.ObjectDomain;
import app.hydrate.SegmentList;
import core.app.threads.Step;

/**
 * The archive folders a mail can be moved to: the vault's archive (slot 34) and, below it, the
 * folders marked quick (flag 34, ActivityMailFolder), in their order.
 */
public class FolderListView extends BaseListView {

	private final ObjectDomain.Ref<Knoten> folder;

	public FolderListView( Knoten folder ) {
		super( folder, new SegmentList<Knoten>() );
		this.folder = ObjectDomain.refOf( folder );
	}

	@Override
	protected Step firstStep() {
		return new Step() {
			@Override
			public Step next() {
				Knoten current = ObjectDomain.resolve( folder );
				Knoten archive = current == null ? null : current.getVault().getSlot( 34 );
				if( archive != null ) add( archive );
				return null;
			}

			private void add( Knoten k ) {
				handler.add( k );
				for( Knoten child : k.getChildren() )
					if( child != null && child.isLive() && child.hasFlag( 34 ) ) add( child );
			}
		};
	}
}
