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

	/** The account of the mail address, or null. */
	public StoredAccount findAccount( Address address ) {
		if( address == null ) return null;
		for( StoredAccount account: entries )
			if( account != null && address.address.equalsIgnoreCase( account.address ) ) return account;
		return null;
	}

	/** Stores the account of the address with its name and password; a null password removes it. */
	public void store( Address address, String password ) {
		if( address == null ) return;
		StoredAccount account= findAccount( address );
		if( password == null ) {
			if( account != null && entries.remove( account ) ) touch();
			return;
		}
		if( account == null ) {
			account= new StoredAccount( getDomain(), address.getName(), address.address );
			entries.add( account );
		}
		account.user= address.getName();
		account.password= password;
		account.touch();
		touch();
	}
}
