package com.JalnoVo.Parole;

import util.core.StringUtils;

import java.util.ArrayList;

/**
 * Copies a subtree of nodes below a target node, which may lie in another vault: one subclass for
 * each way of import and export (add as is, untyped, typed after a template, replace or skip nodes
 * of the same title).
 */
public abstract class ImportResult {
	protected final Knoten content;
	protected final Knoten target;

	protected ImportResult( Knoten content, Knoten target ) {
		this.content= content;
		this.target= target;
	}

	/**
	 * Runs the copy: the content node itself with includeTop, else its children; with includeSubs
	 * the nodes below them too. The top node copied last, or null when nothing was copied.
	 */
	public Knoten run( boolean includeSubs, boolean includeTop ) {
		if( content == null || target == null ) return null;
		if( includeTop ) return copy( content, target, includeSubs );
		Knoten last= null;
		for( Knoten child: new ArrayList<Knoten>( content.getChildren() ) ) {
			Knoten copied= copy( child, target, includeSubs );
			if( copied != null ) last= copied;
		}
		return last;
	}

	/** Copies source below parent (in parent's vault), and its children with recursive. */
	protected Knoten copy( Knoten source, Knoten parent, boolean recursive ) {
		Knoten copy= new Knoten( parent.getDomain() );
		copy.initFrom( source );
		adapt( copy, source );
		parent.insert( copy, -1 );
		if( recursive )
			for( Knoten child: new ArrayList<Knoten>( source.getChildren() ) ) copy( child, copy, true );
		return copy;
	}

	/** Changes a fresh copy before it goes into the tree; as is by default. */
	protected void adapt( Knoten copy, Knoten source ) {
	}

	/** The first child of node with the given type, or null. */
	public static Knoten findChildOfType( Knoten node, int type ) {
		if( node == null ) return null;
		for( Knoten child: node.getChildren() )
			if( child.getType() == type ) return child;
		return null;
	}

	/** The child of parent with the given title, or null. */
	protected static Knoten findChildTitled( Knoten parent, String title ) {
		for( Knoten child: parent.getChildren() )
			if( StringUtils.equal( child.getTitle(), title ) ) return child;
		return null;
	}

	/** Adds the nodes as they are. */
	public static class MergeResult extends ImportResult {
		public MergeResult( Knoten content, Knoten target ) {
			super( content, target );
		}
	}

	/** Adds the nodes without their types. */
	public static class PlainResult extends ImportResult {
		public PlainResult( Knoten content, Knoten target ) {
			super( content, target );
		}

		@Override
		protected void adapt( Knoten copy, Knoten source ) {
			copy.setType( 0 );
		}
	}

	/** Adds the nodes typed after a template node: untyped nodes take the template's type. */
	public static class FileResult extends ImportResult {
		private final Knoten template;

		public FileResult( Knoten content, Knoten target, Knoten template ) {
			super( content, target );
			this.template= template;
		}

		@Override
		protected void adapt( Knoten copy, Knoten source ) {
			if( source.getType() == 0 && template != null ) copy.setType( template.getType() );
		}
	}

	/** A node replaces the node of the same title under the same parent. */
	public static class ReplaceResult extends ImportResult {
		public ReplaceResult( Knoten content, Knoten target ) {
			super( content, target );
		}

		@Override
		protected Knoten copy( Knoten source, Knoten parent, boolean recursive ) {
			Knoten old= findChildTitled( parent, source.getTitle() );
			if( old != null ) old.delete();
			return super.copy( source, parent, recursive );
		}
	}

	/** A node whose title is already under the same parent is left out, with its children. */
	public static class SkipResult extends ImportResult {
		public SkipResult( Knoten content, Knoten target ) {
			super( content, target );
		}

		@Override
		protected Knoten copy( Knoten source, Knoten parent, boolean recursive ) {
			if( findChildTitled( parent, source.getTitle() ) != null ) return null;
			return super.copy( source, parent, recursive );
		}
	}

	/** The way for an unknown choice: the nodes as they are. */
	public static class DefaultResult extends MergeResult {
		public DefaultResult( Knoten content, Knoten target ) {
			super( content, target );
		}
	}
}
