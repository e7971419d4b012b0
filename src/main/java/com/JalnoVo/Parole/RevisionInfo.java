package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import java.util.UUID;

/**
 * One revision of a conversation: who made it and what it counts.
 */
public class RevisionInfo extends BaseStream {

	UUID  id= UUID.randomUUID();
	ObjectDomain.Ref<Credential>  credentialRef;
	ObjectDomain.Ref<RevisionSet>  revisionsRef;

	public UUID getId() {
		return id;
	}

	public ObjectDomain.Ref<Credential> getCredentialRef() {
		return credentialRef;
	}

	public RevisionSet getRevisions() {
		return ObjectDomain.resolve( revisionsRef );
	}

	public RevisionInfo( ObjectDomain $ ) {
		super( $, true );
	}

	protected RevisionInfo( Context3 $ ) {
		super( $, true );
	}
}
