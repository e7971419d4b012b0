package com.JalnoVo.Parole;

import app.hydrate.LazyStream;
import app.hydrate.ObjectDomain;
import app.hydrate.StringCodecs;

/**
 * A stream and the place where it goes in a node.
 */
public class StreamTarget {

	private final ObjectDomain.Ref<LazyStream>  streamRef;
	private final StringCodecs<Position>  position;

	public StreamTarget( ObjectDomain.Ref<LazyStream> streamRef, StringCodecs<Position> position ) {
		this.streamRef= streamRef;
		this.position= position;
	}

	public ObjectDomain.Ref<LazyStream> getStreamRef() {
		return streamRef;
	}

	public StringCodecs<Position> getPosition() {
		return position;
	}
}
