package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.WrappedList;
import java.util.ArrayList;
import java.util.List;

/**
 * What waits to go to one peer list with its next sync.
 */
public class OutgoingQueue extends BaseStream {

	WrappedList<BaseStream>  items= new WrappedList<BaseStream>();

	public boolean isEmpty() {
		return items.size() == 0;
	}

	public void add( BaseStream item ) {
		items.add( item );
		touch();
	}

	/** The waiting items, which stay until clear. */
	public List<BaseStream> take() {
		return new ArrayList<BaseStream>( items );
	}

	public void clear() {
		if( isEmpty() ) return;
		items.clear();
		touch();
	}

	public OutgoingQueue( ObjectDomain $ ) {
		super( $, true );
	}

	protected OutgoingQueue( Context3 $ ) {
		super( $, true );
	}
}
