package com.JalnoVo.Parole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One address a vault's mail can be sent from: the vault's own mail address (its mail token) or
 * one of the owner's e-mail accounts, with the PGP key the owner keeps for it.
 */
public class AddressBook {

	/** Custom field of the owner credential that names the default sending address. */
	static final String DEFAULT_FIELD = "mailSender";

	private final Credential owner;
	private final Address address;
	private final boolean token;

	AddressBook( Credential owner, Address address, boolean token ) {
		this.owner = owner;
		this.address = address;
		this.token = token;
	}

	public Address getAddress() {
		return address;
	}

	/** The card that sends from this address: the vault's owner. */
	public Credential getCard() {
		return owner;
	}

	/** The vault's own mail address, reached through its mail token. */
	public boolean isToken() {
		return token;
	}

	/** The name of the mail token record: the local part of the address. */
	public String getTokenName() {
		return token ? address.getLocalPart() : null;
	}

	public boolean isEmailAccount() {
		return !token;
	}

	public PgpPrivateKey getPgpKey() {
		return owner == null ? null : owner.findSecretEntry( address );
	}

	public boolean hasPgpKey() {
		return getPgpKey() != null;
	}

	/** 0 plain, bit 1 encrypted, bit 2 signed. */
	public int getPgpMode() {
		PgpPrivateKey key = getPgpKey();
		if( key == null ) return 0;
		return ( key.isEncrypted() ? 1 : 0 ) | ( key.isSigned() ? 2 : 0 );
	}

	public boolean isDefault() {
		String chosen = owner == null ? null : owner.findCustomFieldValue( DEFAULT_FIELD );
		return chosen != null && address.matches( chosen );
	}

	public boolean makeDefault() {
		return owner != null && owner.setCustomField( DEFAULT_FIELD, address.toString() );
	}

	@Override
	public String toString() {
		return address.toString();
	}

	/**
	 * The addresses of a vault, its own first; the default is the one made default, else the
	 * first.
	 */
	public static class AddressLookup {
		public final AddressBook[] entries;
		/** The same entries as a list. */
		public final List<AddressBook> identities;

		public AddressLookup( SyncVault vault ) {
			ArrayList<AddressBook> found = new ArrayList<AddressBook>();
			Credential owner = vault == null ? null : vault.operations.getCredential();
			if( owner != null ) {
				Address own = vault.operations.getAddress();
				if( own != null && own.isValid() ) found.add( new AddressBook( owner, own, true ) );
				for( StoredAccount account : owner.getExtras().entries() ) {
					Address a = new Address( account.address );
					if( a.isValid() && indexOf( found, a ) < 0 ) found.add( new AddressBook( owner, a, false ) );
				}
			}
			entries = found.toArray( new AddressBook[ found.size() ] );
			identities = Arrays.asList( entries );
		}

		public AddressLookup( Knoten owner ) {
			this( owner == null ? null : owner.getVault() );
		}

		private static int indexOf( List<AddressBook> list, Address address ) {
			if( address == null ) return -1;
			for( int i = 0; i < list.size(); i++ )
				if( list.get( i ).address.matches( address.getAddress() ) ) return i;
			return -1;
		}

		public int indexOf( Address address ) {
			return indexOf( identities, address );
		}

		public boolean isSingle() {
			return entries.length == 1;
		}

		public int getDefaultIndex() {
			for( int i = 0; i < entries.length; i++ )
				if( entries[ i ].isDefault() ) return i;
			return 0;
		}

		public AddressBook getDefault() {
			return entries.length == 0 ? null : entries[ getDefaultIndex() ];
		}
	}
}
