/*
 * Stream object holding a reference to a vault list. It starts bound to the vault's backup list,
 * renew rebinds it to the vault's current list, and attach hands it to the vault's operation
 * queue. Its handler methods do nothing: events are ignored, create returns null and accepts
 * returns false.
 */
package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context2;
import app.hydrate.Context3;
import app.core.hydrate.Meta.TypeId;
import app.hydrate.ObjectDomain;
import app.hydrate.StreamHandler;

@TypeId( 13 )
public class WatchedNode extends BaseStream  implements StreamHandler {

	ObjectDomain.Ref<VaultItem>  binding;
	
	protected WatchedNode( ObjectDomain $ ) {
		super( $, true );
		binding= ParoleMessage.entityFromMessage( $ ).backupList;
	}

	WatchedNode bind( ObjectDomain.Ref<VaultItem> ref ) {
		// Rebinding to the same reference returns early, so touch runs only on a real change.
		if( ObjectDomain.sameRef( binding, ref ) ) return this;
		binding= ref;
		touch();
		return this;
	}
	
	boolean attach() {
		SyncVault  vault= ParoleMessage.entityFromMessage( getDomain() );
		// False when the domain has no vault; otherwise the queue's answer.
		return (vault == null? false : vault.opQueue.accept( this ));
	}
	
	public ObjectDomain.Ref<VaultItem> getBinding() {
		return binding;
	}
	
	public WatchedNode renew() {
		SyncVault  vault= ParoleMessage.entityFromMessage( getDomain() );
		// Without a vault the binding stays unchanged.
		if( vault == null ) return this;
		bind( vault.getCurrentListRef() );
		return this;
	}
	
	protected WatchedNode( Context3 $ ) {
		super( $, true );
	}


	@Override
	public void onEvent( ObjectDomain.ReplicationSession caller ) {}


	public boolean isReadOnly() {
		return false;
	}


	public boolean isHidden() {
		return false;
	}


	public void handleEvent(  ObjectDomain.ReplicationBuilder $, VaultItem issuer, Traversal.Cursor type ) {
	}


	@Override
	public BaseStream create( ObjectDomain $, int id, Context2 data ) {
		return null;
	}

	@Override
	public boolean accepts( ObjectDomain $, int id, Context2 data ) {
		return false;
	}

	@Override
	public void dispose( ObjectDomain $ ) {}

}
