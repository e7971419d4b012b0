package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;

/**
 * The use counters that a list shares with its server; tracked counters are fetched and pushed with the sync.
 */
public class Counters extends BaseStream {

	boolean  tracked;
	boolean  active= true;
	boolean  pending;
	int  count;

	public boolean isTracked() {
		return tracked;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isPending() {
		return pending;
	}

	public void setPending( boolean pending ) {
		this.pending= pending;
		touch();
	}

	public int getCount() {
		return count;
	}

	public void add( int n ) {
		count+= n;
		tracked= true;
		touch();
	}

	public void reset() {
		count= 0;
		pending= false;
		touch();
	}

	public Counters( ObjectDomain $ ) {
		super( $, true );
	}

	protected Counters( Context3 $ ) {
		super( $, true );
	}
}
