package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;

/**
 * An entry that counts for a list's counters.
 */
public class CounterEntry extends BaseStream {

	ObjectDomain.Ref<Counters>  countersRef;

	public ObjectDomain.Ref<Counters> getCountersRef() {
		return countersRef;
	}

	public void setCounters( Counters counters ) {
		countersRef= ObjectDomain.refOf( counters );
		touch();
	}

	public CounterEntry( ObjectDomain $ ) {
		super( $, true );
	}

	protected CounterEntry( Context3 $ ) {
		super( $, true );
	}
}
