package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.WrappedList;

/**
 * The streams that wait to be sent with a vault's next sync.
 */
public class Outbox extends BaseStream {

	WrappedList<BaseStream>  streams= new WrappedList<BaseStream>();

	public int size() {
		return streams == null ? 0 : streams.size();
	}

	public void add( BaseStream stream ) {
		if( stream == null || streams.contains( stream ) ) return;
		streams.add( stream );
		touch();
	}

	public WrappedList<BaseStream> getStreams() {
		return streams;
	}

	/** Drops everything that waits. */
	public void discard() {
		if( size() == 0 ) return;
		streams.clear();
		touch();
	}

	public Outbox( ObjectDomain $ ) {
		super( $, true );
	}

	protected Outbox( Context3 $ ) {
		super( $, true );
	}
}
