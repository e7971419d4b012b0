package com.JalnoVo.Parole;

import app.hydrate.ObjectDomain;
import app.hydrate.SegmentList;
import core.app.threads.Step;

/**
 * The messages of a mail thread in thread order: the nodes below the source node, depth first,
 * each one listed when accept takes it; the entries of a node are walked when the node is the
 * source or is expanded.
 */
public class MessageLoaderBase extends BaseListView {

	private final ObjectDomain.Ref<Knoten> source;

	public MessageLoaderBase( Knoten source ) {
		super( source, new SegmentList<Knoten>() );
		this.source = ObjectDomain.refOf( source );
	}

	private boolean loaded;

	/** Loads the messages now. */
	@Override
	public void refresh() {
		loaded = true;
		super.refresh();
	}

	/**
	 * Lets go of the load: what is listed stays shown, and the list is loaded again when it is
	 * next asked for (getItems), unless refresh loads it first.
	 */
	@Override
	public void reset() {
		loaded = false;
	}

	/** The messages, loaded on first use and after a reset. */
	@Override
	public SegmentList<Knoten> getItems() {
		if( !loaded ) refresh();
		return super.getItems();
	}

	public Knoten getSourceNode() {
		return ObjectDomain.resolve( source );
	}

	/** Whether a node is listed. */
	protected boolean accept( Knoten item ) {
		return item != null && item.isLive();
	}

	/** Runs before a load, when the list is emptied. */
	protected void onReset() {
	}

	/** Runs after a load. */
	protected void onLoaded() {
	}

	@Override
	protected void resetItems() {
		super.resetItems();
		onReset();
	}

	/** Whether the entries of a node below the source are walked. */
	protected boolean walks( Knoten node ) {
		return node.isExpanded();
	}

	private void collect( Knoten parent, boolean walk ) {
		if( !walk ) return;
		for( Knoten child : parent.getChildren() ) {
			if( child == null ) continue;
			if( accept( child ) ) handler.add( child );
			collect( child, walks( child ) );
		}
	}

	@Override
	protected Step firstStep() {
		return new Step() {
			@Override
			public Step next() {
				Knoten root = getSourceNode();
				if( root != null ) collect( root, true );
				onLoaded();
				return null;
			}
		};
	}
}
