package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;

import java.util.UUID;

/**
 * How a list syncs with its server: whether it may, under which id, and the bytes it moved.
 */
public class SyncInfo extends BaseStream {

	UUID  id= UUID.randomUUID();
	boolean  enabled= true;
	ObjectDomain.Ref<ByteCounter>  counterRef;

	public SyncInfo( ObjectDomain $ ) {
		super( $, true );
	}

	protected SyncInfo( Context3 $ ) {
		super( $, true );
	}

	public UUID getId() {
		return id;
	}

	public boolean isSyncEnabled() {
		return enabled;
	}

	public void setSyncEnabled( boolean enabled ) {
		this.enabled= enabled;
		touch();
	}

	/** The byte counter of the list, made on first use. */
	public ByteCounter getByteCounter() {
		ByteCounter counter= ObjectDomain.resolve( counterRef );
		if( counter == null && getDomain() != null ) {
			counter= new ByteCounter( getDomain() );
			counterRef= ObjectDomain.refOf( counter );
			touch();
		}
		return counter;
	}
}
