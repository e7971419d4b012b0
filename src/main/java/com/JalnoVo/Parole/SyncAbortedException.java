package com.JalnoVo.Parole;

/**
 * A sync session was broken off; the code tells the step (1: no acknowledgement came).
 */
@SuppressWarnings( "serial" )
public class SyncAbortedException extends CodedException {

	public SyncAbortedException( int code ) {
		super( code );
	}
}
