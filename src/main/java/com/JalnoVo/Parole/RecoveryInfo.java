package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;

/**
 * The record of a vault's recovery: marks, the last step that was done, and the mail address the
 * recovery goes to.
 */
public class RecoveryInfo extends BaseStream {

	int  marks;
	int  lastStep;
	long  lastLength;
	String  email;

	public RecoveryInfo( ObjectDomain $ ) {
		super( $, true );
	}

	/** Sets mark bits. */
	public void mark( int bits ) {
		if( ( marks & bits ) == bits ) return;
		marks|= bits;
		touch();
	}

	/** Clears mark bits. */
	public void unmark( int bits ) {
		if( ( marks & bits ) == 0 ) return;
		marks&= ~bits;
		touch();
	}

	public boolean isMarked( int bits ) {
		return ( marks & bits ) == bits;
	}

	/** Notes the last step done and the length it reached. */
	public void recordStep( int step, long length ) {
		lastStep= step;
		lastLength= length;
		touch();
	}

	public String getEmail() {
		return email;
	}

	public void setEmail( String email ) {
		if( email == null ? this.email == null : email.equals( this.email ) ) return;
		this.email= email;
		touch();
		new ActionHandlers.StreamWatcher( this ).attach();
	}

	protected RecoveryInfo( Context3 $ ) {
		super( $, true );
	}

	public static class Record121 extends BaseStream {
		protected Record121( Context3 $ ) {
			super( $, true );
		}
	}
}
