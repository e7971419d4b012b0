/*
 * Terminal node whose field edits live in a StringCodecs bound to a vault token. The tag helper
 * reads the list through loadFieldList, and a copy forks the source's codec. attach picks the
 * token: the vault's device0 when it passes isUsable(true), otherwise the vault's RSA key pair.
 */
package com.JalnoVo.Parole;

import app.hydrate.ObjectDomain;

import android.util.Log;
import app.hydrate.Context3;
import app.core.hydrate.Meta.Level;
import app.core.hydrate.Meta.Order;
import app.core.hydrate.Meta.Schema;
import app.hydrate.StringCodecs;
import app.hydrate.Token;
import app.hydrate.TypedList;

@Schema( level=Level.Values, uses=2 )
public class FieldListNode extends Knoten {

	public FieldListNode( Knoten bank ) {
		this( bank, Placement.Auto );
	}

	void setFieldList(StringCodecs<TypedList<FieldEdit>> x) {
		// A null codec is ignored and the current one kept.
		if (x == null) return;
		fieldList = x;
		getVault().getDeviceKey();
		getVault().hasRealToken();
	}

	@Override
	protected TagList createHelper() {
		return new ProviderTagList( this, new ProviderTagList.TagProvider() {
			
			@Override
			public boolean accepts( Token  u ) {
				return fieldList.accepts( u );
			}
			
			@Override
			public Token getSource() {
				return fieldList.getToken();
			}
			
			@Override
			public TypedList<FieldEdit> getTags() {
				return loadFieldList();
			}
			
			@Override
			public void reset() {
				// Only marks the codec dirty; its contents stay.
				fieldList.setDirty( true );
			}
		} );
	}

	@Order( 4 )
	StringCodecs< TypedList<FieldEdit> > fieldList;
	
	public FieldListNode( Knoten bank, Placement hint ) {
		super( bank, hint );
		attach( bank.getVault() );
	}

	/** A node of domain that has no place yet (Knoten.createCopy). */
	protected FieldListNode( ObjectDomain $ ) {
		super( $ );
		attach( ParoleMessage.entityFromMessage( $ ) );
	}

	private void attach( SyncVault $ ) {
		// Without a vault fieldList stays as it was. The new codec starts with a null value, so a
		// later loadFieldList may create the list.
		if( $ == null ) return;
		Token  u= $.getDevice0();
		if( ! u.isUsable(true) ) u= $.getRsaKeyPair();
		fieldList= new StringCodecs<TypedList<FieldEdit>>( u, null );
		touch();
	}

	/** A copy takes over the source's field values. */
	@Override
	protected void initFrom( Knoten source ) {
		super.initFrom( source );
		// The cast needs a FieldListNode source.
		StringCodecs<TypedList<FieldEdit>> fields= ( (FieldListNode) source ).fieldList;
		if( fields != null ) fieldList= fields.fork();
	}

	/**
	 * Replaces fieldList with a fresh codec for the current vault.
	 */
	protected void refresh() {
		attach( ParoleMessage.entityFromMessage( getDomain() ) );
	}
	
	/**
	 * A stored, decodable list is returned as is. If the codec is empty or decodes to null, a new
	 * empty list replaces it, provided the token passes isUsable(true). A failed token check
	 * returns null, and any exception is logged and gives null.
	 */
	protected TypedList<FieldEdit> loadFieldList() {
		try {
			if( ! StringCodecs.isEmpty( fieldList ) ) {
				if( ! fieldList.getToken().isUsable(false) )
					return null;
				TypedList<FieldEdit> list= fieldList.get();
				if( list != null ) return list;
			}
			if( ! fieldList.getToken().isUsable(true) ) return null;
			TypedList<FieldEdit>  list= new TypedList<FieldEdit>();
			fieldList.replace( list );
			return list;
		} catch( Exception x ) {
			Log.e( "KnotenUntyped", "felder getList", x );
		}
		return null;
	}

	protected StringCodecs<TypedList<FieldEdit>> getFieldListRef() {
		return fieldList;
	}

	protected FieldListNode( Context3 $ ) {
		super( $ );
	}

	@Override
	public short typeId() {
		return 263;
	}
	
	@Override
	public boolean isTerminal() {
		return true;
	}

}
