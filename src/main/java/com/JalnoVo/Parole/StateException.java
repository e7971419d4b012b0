package com.JalnoVo.Parole;

/**
 * A task found the vault in a state where it cannot go on; the code tells which (2: no active plan).
 */
@SuppressWarnings( "serial" )
public class StateException extends RuntimeException {

	public final int  code;

	public StateException( int code ) {
		super( "state " + code );
		this.code= code;
	}
}
