package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.WrappedList;

/**
 * The counted entries of a revision.
 */
public class RevisionSet extends BaseStream {

	WrappedList<CounterEntry>  counters= new WrappedList<CounterEntry>();

	public WrappedList<CounterEntry> getCounters() {
		return counters;
	}

	public RevisionSet( ObjectDomain $ ) {
		super( $, true );
	}

	protected RevisionSet( Context3 $ ) {
		super( $, true );
	}
}
