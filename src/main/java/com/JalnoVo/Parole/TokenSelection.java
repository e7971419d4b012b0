package com.JalnoVo.Parole;

import app.hydrate.LazyStream;
import app.hydrate.ObjectDomain;

import java.util.ArrayList;

/**
 * Nodes, or one attachment of a node, picked for deletion behind an undo notice: prepare takes
 * them out (the nodes go to the vault's trash, the attachment leaves its node), revert puts back
 * what prepare took, commit makes it final (nothing can be put back afterwards).
 */
public class TokenSelection {

	private final ArrayList<Knoten> nodes = new ArrayList<Knoten>();
	private final ArrayList<Knoten> removed = new ArrayList<Knoten>();
	private Knoten owner;
	private ObjectDomain.Ref<LazyStream> stream;
	private Knoten.References removedRef;
	private int removedIndex;

	public void add( Knoten node ) {
		if( node != null && !nodes.contains( node ) ) nodes.add( node );
	}

	/** Picks the node, or with an attachment stream that attachment of the node. */
	public void collect( ObjectDomain.Ref<Knoten> node, ObjectDomain.Ref<LazyStream> attachment ) {
		Knoten target = ObjectDomain.resolve( node );
		if( target == null ) return;
		if( ObjectDomain.isEmptyRef( attachment ) ) {
			add( target );
			return;
		}
		owner = target;
		stream = attachment;
	}

	public boolean isAttachment() {
		return stream != null;
	}

	/** How many items prepare took out. */
	public int count() {
		return isAttachment() ? (removedRef != null ? 1 : 0) : removed.size();
	}

	/** Takes the picked items out; false when nothing could be taken. */
	public boolean prepare() {
		if( isAttachment() ) {
			if( owner == null || !owner.isEditable() ) return false;
			for( int i = 0; i < owner.getReferences().size(); i++ ) {
				Knoten.References ref = owner.getReferences().get( i );
				if( ref.stream != null && ObjectDomain.sameRef( ref.stream, stream ) ) {
					removedRef = owner.getReferences().remove( i );
					removedIndex = i;
					owner.invalidateCaches();
					owner.setModified( true );
					return true;
				}
			}
			return false;
		}
		for( Knoten node : nodes ) {
			if( node.isEditable() && node.delete() ) removed.add( node );
		}
		return !removed.isEmpty();
	}

	/** Puts back what prepare took out. */
	public void revert() {
		if( removedRef != null ) {
			owner.getReferences().add( Math.min( removedIndex, owner.getReferences().size() ), removedRef );
			owner.invalidateCaches();
			owner.setModified( true );
		}
		for( Knoten node : removed ) node.restore();
		forget();
	}

	/** Makes the deletion final: what prepare took can no longer be put back. */
	public void commit() {
		forget();
	}

	private void forget() {
		removedRef = null;
		removed.clear();
	}
}
