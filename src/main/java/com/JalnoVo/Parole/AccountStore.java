package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.WrappedList;

/**
 * The extra accounts that an owned credential stores.
 */
public class AccountStore extends BaseStream {

	WrappedList<StoredAccount>  entries;

	public AccountStore( ObjectDomain $ ) {
		super( $, true );
		entries= new WrappedList<StoredAccount>();
	}

	protected AccountStore( Context3 $ ) {
		super( $, true );
	}

	public WrappedList<StoredAccount> entries() {
		return entries;
	}
}
