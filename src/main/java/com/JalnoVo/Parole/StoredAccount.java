package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;

/**
 * One extra account of an AccountStore: a user name and the address of its service.
 */
public class StoredAccount extends BaseStream {

	String  user;
	String  address;

	public StoredAccount( ObjectDomain $, String user, String address ) {
		super( $, true );
		this.user= user;
		this.address= address;
	}

	protected StoredAccount( Context3 $ ) {
		super( $, true );
	}

	public static class Record224 extends BaseStream {
		protected Record224( Context3 $ ) {
			super( $, true );
		}
	}
}
