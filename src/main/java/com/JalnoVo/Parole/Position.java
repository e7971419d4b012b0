package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;

/**
 * Where a stream stands in a node: its index and its offset.
 */
public class Position extends BaseStream {

	int  index;
	long  offset;

	public Position( ObjectDomain $, int index, long offset ) {
		super( $, true );
		this.index= index;
		this.offset= offset;
	}

	public int getIndex() {
		return index;
	}

	public long getOffset() {
		return offset;
	}

	protected Position( Context3 $ ) {
		super( $, true );
	}
}
