package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;

/**
 * The value of a vault slot, with the counters it counts for.
 */
public class SlotValue extends BaseStream {

	ObjectDomain.Ref<Counters>  countersRef;

	public ObjectDomain.Ref<Counters> getCountersRef() {
		return countersRef;
	}

	public SlotValue( ObjectDomain $ ) {
		super( $, true );
	}

	protected SlotValue( Context3 $ ) {
		super( $, true );
	}
}
