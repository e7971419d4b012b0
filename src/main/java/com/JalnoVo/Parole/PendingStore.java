package com.JalnoVo.Parole;

import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.SeekableSource;
import app.hydrate.StringCodecs;
import app.hydrate.Token;
import core.app.hydrate.AccessLock;

/**
 * The vault's store for values taken out of temporary stores: the token they are sealed with
 * afterwards, with the lock held while they move.
 */
public class PendingStore extends Token {

	private transient AccessLock  lock;

	public PendingStore( ObjectDomain $ ) {
		super( $, true );
	}

	protected PendingStore( Context3 $ ) {
		super( $, true );
	}

	/** holder is sealed by this store and already holds the value of part. */
	public boolean contains( StringCodecs<?> holder, StringCodecs<?> part ) {
		if( holder == null || part == null || holder.getToken() != this ) return false;
		Object a= holder.tryGet(), b= part.tryGet();
		return a != null && a.equals( b );
	}

	public synchronized AccessLock lock() {
		if( lock == null ) lock= new AccessLock();
		return lock;
	}

	@Override
	public SeekableSource wrap( SeekableSource source, boolean forward ) {
		return source;
	}
}
