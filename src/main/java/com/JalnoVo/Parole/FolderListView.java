package com.JalnoVo.Parole;

import app.hydrate.ObjectDomain;
import app.hydrate.SegmentList;
import core.app.threads.Step;

/**
 * The folders below one folder (the archive folders a mail can be moved to), in their order.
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
				Knoten parent = ObjectDomain.resolve( folder );
				if( parent == null ) return null;
				for( Knoten child : parent.getChildren() ) {
					if( child != null && child.isLive() && CardFactory.isFolder( child ) ) handler.add( child );
				}
				return null;
			}
		};
	}
}
