package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;

import java.util.UUID;

/**
 * An entry of a vault item: the key that a peer (org) holds for it, with the name and group under
 * which the peer is known, and the peer that last reported it.
 */
public class VaultEntry extends BaseStream {

	UUID org;
	String key;
	String name;
	String group;
	UUID from;

	/** Who holds an entry: the peer with its name and group. */
	public static class Owner {
		public final UUID id;
		public final String name;
		public final String group;

		public Owner( UUID id, String name, String group ) {
			this.id = id;
			this.name = name;
			this.group = group;
		}

		public String getName() {
			return name;
		}

		public Owner copy() {
			return new Owner( id, name, group );
		}
	}

	/** What is shown of an entry: its name and the peer. */
	public static class Info {
		public final String name;
		public final UUID id;

		public Info( String name, UUID id ) {
			this.name = name;
			this.id = id;
		}
	}

	public VaultEntry( ObjectDomain domain, UUID org, String key ) {
		super( domain, true );
		this.org = org;
		this.key = key;
	}

	protected VaultEntry( Context3 $ ) {
		super( $, false );
	}

	/** True when this entry belongs to org. */
	public boolean owns( UUID org ) {
		return org != null && org.equals( this.org );
	}

	/** True when id names this entry: its own id or its org. */
	public boolean matches( UUID id ) {
		return id != null && (id.equals( getUuid() ) || owns( id ));
	}

	/** True when this entry belongs to org and holds keyId, or when alias names its key. */
	public boolean matchEntry( UUID org, String keyId, String alias ) {
		if( !owns( org ) || key == null ) return false;
		return key.equals( keyId ) || key.equals( alias );
	}

	/** An entry is active while it holds a key. */
	public boolean isActive() {
		return key != null;
	}

	public String getValue() {
		return key;
	}

	/** Sets the key; false when it was null or already this key. */
	public boolean setValue( String key ) {
		if( key == null || key.equals( this.key ) ) return false;
		this.key = key;
		markModified();
		return true;
	}

	/** The holder of the entry, or null while it has no name. */
	public Owner getOwner() {
		return name == null ? null : new Owner( org, name, group );
	}

	public Info getInfo() {
		return new Info( name, org );
	}

	public boolean setName( String name ) {
		return setNames( name, group );
	}

	/** Sets name and group; false when both were already so. */
	public boolean setNames( String name, String group ) {
		if( equal( name, this.name ) && equal( group, this.group ) ) return false;
		this.name = name;
		this.group = group;
		markModified();
		return true;
	}

	/** Notes that peer reported this entry last. */
	public void markFrom( UUID peer ) {
		if( equal( peer, from ) ) return;
		from = peer;
		markModified();
	}

	/** Forgets which peer reported the entry. */
	public void clear() {
		markFrom( null );
	}

	private static boolean equal( Object a, Object b ) {
		return a == null ? b == null : a.equals( b );
	}
}
