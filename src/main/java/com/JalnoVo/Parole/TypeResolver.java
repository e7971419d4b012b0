package com.JalnoVo.Parole;

import app.hydrate.ObjectDomain;

/** Hands a node's type (its link to a node of the types folder) on to other nodes of a vault. */
public class TypeResolver {

	private final SyncVault vault;

	public TypeResolver( SyncVault vault ) {
		this.vault = vault;
	}

	/** Gives every node below node the type of node; true when one of them changed. */
	public boolean applyType( Knoten node ) {
		if( node == null || node.getVault() != vault ) return false;
		return applyTo( node, ObjectDomain.resolve( node.getTypeRef() ) );
	}

	private boolean applyTo( Knoten parent, Knoten type ) {
		boolean changed = false;
		for( Knoten child : parent.getChildren() ) {
			if( child == null || !child.isLive() ) continue;
			if( ObjectDomain.resolve( child.getTypeRef() ) != type ) {
				child.setTypeRef( type );
				changed = true;
			}
			changed |= applyTo( child, type );
		}
		return changed;
	}

	/**
	 * Gives node the type of the nearest ancestor that has one and returns node; null when no
	 * ancestor has a type.
	 */
	public Knoten resolveParent( Knoten node ) {
		if( node == null || node.getVault() != vault ) return null;
		for( Knoten p = node.getParent(); p != null; p = p.getParent() ) {
			Knoten type = ObjectDomain.resolve( p.getTypeRef() );
			if( type != null ) {
				node.setTypeRef( type );
				return node;
			}
		}
		return null;
	}
}
