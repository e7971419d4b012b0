package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;

/**
 * A credential's share of a list with another account.
 */
public class Share extends BaseStream {

	ObjectDomain.Ref<VaultItem>  listRef;
	String  account;

	public Share( VaultItem list, String account ) {
		super( list.getDomain(), true );
		listRef= ObjectDomain.refOf( list );
		this.account= account;
	}

	public VaultItem getList() {
		return ObjectDomain.resolve( listRef );
	}

	public String getAccount() {
		return account;
	}

	protected Share( Context3 $ ) {
		super( $, true );
	}
}
