/*
 * Unchecked exception that carries only an integer code, fixed at construction.
 */
package com.JalnoVo.Parole;

@SuppressWarnings( "serial" )
public class CodedException extends RuntimeException {

	public final int code;

	public CodedException( int code ) {
		this.code= code;
	}
}
