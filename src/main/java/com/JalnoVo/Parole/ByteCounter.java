/*
 * Counts bytes passing through wrapped filters and transports: each wrapper reports its input
 * length as sent and its output length as received to record, which adds them to pending totals.
 * commit folds pending into committed, and the total getters add both halves.
 */
package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.core.hydrate.ByteFilter;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.Timestamp;

public class ByteCounter extends BaseStream {

	public long  pendingSent;
	public long  pendingReceived;
	public long  committedSent;
	public long  committedReceived;
	public Timestamp  stamp;

	public ByteCounter( ObjectDomain $ ) {
		super( $, true );
		stamp= Timestamp.ZERO;
	}

	/**
	 * A call with both counts zero changes nothing. The first counted call sets the stamp only
	 * while it is still zero, so the stamp marks when the pending period began.
	 */
	public void record( long sent, long received ) {
    	if( sent == 0 && received == 0 )
    		return;
		if( stamp.isZero() )
			stamp= Timestamp.now();
		pendingSent+= sent;
		pendingReceived+= received;
		touch();
	}

	public long totalReceived() {
		return pendingReceived + committedReceived;
	}

	public long totalSent() {
		return pendingSent + committedSent;
	}

	/**
	 * Example: pending 10 sent on top of committed 90 leaves committed 100 and pending 0, so
	 * totalSent stays 100 across a commit.
	 */
	public void commit() {
		stamp= Timestamp.now();
		committedSent+= pendingSent;
		committedReceived+= pendingReceived;
		pendingSent= 0;
		pendingReceived= 0;
		touch();
	}

	protected ByteCounter( Context3 $ ) {
		super( $, true );
	}


	public ByteFilter wrap( ByteFilter io ) {
		return new CountingFilter( io );
	}
	
	
	/** A transport whose requests count as sent and whose replies count as received. */
	public app.lib.net.Transport wrap( final app.hydrate.ByteTransform io ) {
		return new app.lib.net.Transport() {
			@Override
			public byte[] process( byte[] data ) {
				int  sent= (data == null? 0 :  data.length);
				byte[]  reply= io.process( data );
				record( sent, reply == null? 0 : reply.length );
				return reply;
			}
		};
	}

	private class CountingFilter implements ByteFilter {
		
		public CountingFilter( ByteFilter io ) {
			delegate= io;
		}

		@Override
		public byte[] transform( byte[] buffer ) {
			// A null buffer counts as zero bytes, both before and after the delegate.
			int  sent= (buffer == null? 0 :  buffer.length);
			buffer= delegate.transform( buffer );
			int  received= (buffer == null? 0 :  buffer.length);
			record( sent, received );
			return buffer;
		}

		private ByteFilter  delegate;

	}

}
