package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;

/**
 * The reminders of a vault's notes that are due; update counts them again.
 */
public class Reminders extends BaseStream {

	int  due;

	public int count() {
		return due;
	}

	/** Counts the due reminders again from the vault's notes. */
	public void update() {
		SyncVault vault= ParoleMessage.entityFromMessage( getDomain() );
		int n= 0;
		if( vault != null ) {
			for( Note note: vault.collectNotes() ) {
				if( note != null && note.isFlagged() ) n++;
			}
		}
		if( n != due ) {
			due= n;
			touch();
		}
	}

	public Reminders( ObjectDomain $ ) {
		super( $, true );
	}

	protected Reminders( Context3 $ ) {
		super( $, true );
	}
}
