package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The names under which a vault's credentials are known, one entry per name and domain; the first
 * entry is the primary one.
 */
public class Profile extends BaseStream {

	/** One name of a credential. */
	public static class Entry {
		String  name;
		String  domain;
		ObjectDomain.Ref<Credential>  credentialRef;
		boolean  shared;

		Entry( String name, String domain, Credential credential, boolean shared ) {
			this.name= name;
			this.domain= domain;
			this.credentialRef= ObjectDomain.refOf( credential );
			this.shared= shared;
		}

		public String getName() {
			return name;
		}

		public String getDomain() {
			return domain;
		}

		public Credential getCredential() {
			return ObjectDomain.resolve( credentialRef );
		}
	}

	ArrayList<Entry>  entries= new ArrayList<>();

	public Profile( ObjectDomain $ ) {
		super( $, true );
	}

	protected Profile( Context3 $ ) {
		super( $, true );
	}

	public Entry getPrimary() {
		return entries.isEmpty() ? null : entries.get( 0 );
	}

	/** The entry of credential in domain; with create a missing one is made. */
	public Entry find( Credential credential, String domain, boolean create ) {
		for( Entry e: entries ) {
			if( e.getCredential() == credential && ( domain == null || domain.equals( e.domain ) ) ) return e;
		}
		if( ! create || credential == null ) return null;
		Entry e= new Entry( null, domain, credential, false );
		entries.add( e );
		touch();
		return e;
	}

	/**
	 * The credential named by addr: an entry with its local part and domain, shared or not as
	 * asked, else the contact of the address book (slot 19, or slot 39 where the book lists its
	 * contacts) with that address; with create a new contact is made in slot 39 when none matches,
	 * its address among its tags.
	 */
	public Credential resolve( Address addr, boolean shared, boolean create ) {
		if( addr == null ) return null;
		String local= addr.getLocalPart(), domain= addr.getDomain();
		for( Entry e: entries ) {
			if( e.shared != shared ) continue;
			if( e.name != null && e.name.equalsIgnoreCase( local ) && ( e.domain == null || e.domain.equalsIgnoreCase( domain ) ) )
				return e.getCredential();
		}
		SyncVault vault= ParoleMessage.entityFromStream( this );
		if( vault == null || ! addr.isValid() ) return null;
		CardFactory cards= new CardFactory( vault );
		for( Knoten book: new Knoten[] { cards.getFolder( 19 ), cards.findByKind( 39 ) } )
			if( book != null ) for( Knoten k: book.getChildren() )
				if( k instanceof Credential && addr.getAddress().equalsIgnoreCase( new Address( ( (Credential) k ).getSharedLabel() ).getAddress() ) ) return (Credential) k;
		if( ! create ) return null;
		try {
			Credential contact= new Credential( cards.getFolder( 39 ), addr.toString(), true );
			contact.setHomeRef( vault.getSlotRef( 38 ) );
			contact.addTag( addr.getAddress() );
			return contact;
		} catch( java.security.NoSuchAlgorithmException e ) {
			return null;
		}
	}

	/** Gives linked the entries of credential as well. */
	public void link( Credential credential, Credential linked ) {
		if( credential == null || linked == null ) return;
		for( Entry e: new ArrayList<>( entries ) ) {
			if( e.getCredential() == credential && find( linked, e.domain, false ) == null )
				entries.add( new Entry( e.name, e.domain, linked, e.shared ) );
		}
		touch();
	}

	/** Names credential; a shared name may stand for several credentials. */
	public void attachNamed( Credential credential, String name, boolean shared ) {
		if( credential == null || name == null ) return;
		for( Entry e: entries ) {
			if( name.equals( e.name ) && e.shared == shared && e.getCredential() == credential ) return;
		}
		entries.add( new Entry( name, null, credential, shared ) );
		touch();
	}

	public void detachNamed( String name, boolean shared ) {
		if( entries.removeIf( e -> name != null && name.equals( e.name ) && e.shared == shared ) ) touch();
	}

	/** Drops the entries of credentials that are gone or not among credentials. */
	public void refresh( Collection<Credential> credentials ) {
		if( entries.removeIf( e -> e.getCredential() == null || ( credentials != null && ! credentials.contains( e.getCredential() ) ) ) ) touch();
	}

	public void delete() {
		entries.clear();
		release( (byte)2 );
	}
}
