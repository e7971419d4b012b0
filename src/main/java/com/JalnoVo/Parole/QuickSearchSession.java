package com.JalnoVo.Parole;

import app.hydrate.SegmentList;
import core.app.threads.Step;

import java.util.ArrayList;
import java.util.List;

/** The recently visited nodes of a vault (its history list), live ones only, newest first. */
public class QuickSearchSession extends BaseListView {

	private final List<Knoten> history;

	public QuickSearchSession( SyncVault vault, List<Knoten> history ) {
		super( vault, new SegmentList<Knoten>() );
		this.history = history;
	}

	@Override
	protected Step firstStep() {
		return new Step() {
			@Override
			public Step next() {
				ArrayList<Knoten> live = new ArrayList<>();
				if( history != null )
					for( Knoten k : history )
						if( k != null && k.isLive() ) live.add( k );
				handler.addAll( live );
				return null;
			}
		};
	}

	public void close() {
		release();
	}
}
