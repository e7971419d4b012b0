package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;

/**
 * One extra account of an AccountStore: a user name, the address of its service and the password
 * of that account.
 */
public class StoredAccount extends BaseStream {

	String  user;
	String  address;
	String  password;

	public StoredAccount( ObjectDomain $, String user, String address ) {
		super( $, true );
		this.user= user;
		this.address= address;
	}

	public String getAddress() {
		return address;
	}

	public String getPassword() {
		return password;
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
