package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import java.util.HashMap;
import java.util.UUID;

/**
 * The names that a vault learned for credentials, and the ids that were merged into others.
 */
public class AliasBook extends BaseStream {

	HashMap<UUID, String>  names= new HashMap<>();
	HashMap<UUID, UUID>  links= new HashMap<>();

	/** Keeps text as the name of credential; with replace an older name gives way. */
	public void put( Credential credential, String text, boolean replace ) {
		if( credential == null || text == null ) return;
		UUID id= credential.getUuid();
		if( id == null || ( ! replace && names.containsKey( id ) ) ) return;
		names.put( id, text );
		touch();
	}

	public String get( UUID id ) {
		return names.get( resolve( id ) );
	}

	/** Records that from now stands for to. */
	public void link( UUID from, UUID to ) {
		if( from == null || to == null || from.equals( to ) ) return;
		links.put( from, to );
		touch();
	}

	/** The id that id was merged into, following the links. */
	public UUID resolve( UUID id ) {
		for( int n= 0; id != null && links.containsKey( id ) && n < 32; n++ ) id= links.get( id );
		return id;
	}

	/** Drops the names of merged ids. */
	public void refresh() {
		if( names.keySet().removeAll( links.keySet() ) ) touch();
	}

	public AliasBook( ObjectDomain $ ) {
		super( $, true );
	}

	protected AliasBook( Context3 $ ) {
		super( $, true );
	}
}
