package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.CachedStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.WrappedList;

/** The streams that a vault item keeps at hand while it is shown, each once. */
public class Cursor extends BaseStream {

	WrappedList<CachedStream> streams;

	public Cursor( ObjectDomain domain ) {
		super( domain, true );
		streams = new WrappedList<CachedStream>();
	}

	protected Cursor( Context3 $ ) {
		super( $, false );
	}

	public boolean isEmpty() {
		return streams == null || streams.isEmpty();
	}

	/** Keeps the stream that ref names, unless it is kept already. */
	public void addRef( ObjectDomain.Ref<CachedStream> ref ) {
		if( ObjectDomain.isEmptyRef( ref ) ) return;
		if( streams == null ) streams = new WrappedList<CachedStream>();
		for( ObjectDomain.Ref<CachedStream> known : streams.markDirty() )
			if( ObjectDomain.sameRef( known, ref ) ) return;
		streams.addWrapper( ref );
		markModified();
	}
}
