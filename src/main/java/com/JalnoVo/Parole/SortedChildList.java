/*
 * List view of a node's children, built by a chain of steps. Reset clears state, load copies the
 * children, and sort orders them if the node has a comparator. An optional step puts the vault's
 * default slot first, and the last hands the items to the ListUpdater. The move handler maps view
 * indexes to child indexes through offset.
 */
package com.JalnoVo.Parole;

import core.app.data.ListUpdater;
import app.data.OperationList;
import app.hydrate.ObjectDomain;
import app.hydrate.SegmentList;
import core.app.threads.Step;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SortedChildList extends BaseListView {

	private ArrayList<Knoten>  items;
	private ListUpdater<Knoten>  viewFactory= new ListUpdater<Knoten>();
	private ObjectDomain.Ref<Knoten>  cursor;
	
	final Step resetStep= new Step() { public Step next() {
		// After release the chain stops here and nothing reloads.
		if( cursor == null ) return null;
		items.clear();
		sorted= false;
		offset= 0;
		return loadStep;
	}};

	private final Step loadStep= new Step() { public Step next() {
		Knoten item= ObjectDomain.resolve( cursor );
		if( item != null )
			items.addAll( item.getChildren() );
		return sortStep;
	}};
	/**
	 * True once a comparator was applied; moves and removals are then refused.
	 */
	private boolean  sorted= false;

	
	private final Step sortStep= new Step() { public Step next() {
		Knoten item= ObjectDomain.resolve( cursor );
		Comparator<Knoten>  comp= (item == null? null : item.getComparator());
		if( comp != null ) {
			sorted= true;
			Collections.sort( items, comp );
		}
		return insertCurrent? insertStep : createView();
	}};

	private final Step insertStep= new Step() { public Step next() {
		Knoten item= currentItem();
		if( item != null ) {
			offset++;
			// Each item placed before the children raises offset, so view index i maps to child
			// index i minus offset.
			items.add( 0, item );
		}
		return createView();
	}};
	private boolean  insertCurrent;

	
	public SortedChildList( Knoten bank, boolean insertBank ) {
		// The handler needs this back-reference for offset, sorted and cursor.
		super( bank.getVault(), new ItemMoveHandler() );
		((ItemMoveHandler)handler).owner= this;
		items= new ArrayList<Knoten>();
		insertCurrent= insertBank;
		cursor= ObjectDomain.refOf( bank );
	}
	
	private Knoten currentItem() {
		ObjectDomain.Ref<Knoten>  ref= cursor;
		if( ref == null ) return null;
		SyncVault vault= ParoleMessage.entityFromHolder( ref );
		return (vault != null? vault.getDefaultSlot() : null);
	}

	private Step createView() {
		return viewFactory.update( handler, items, null );
	}
	
	
	@Override
	public void release() {
		super.release();
		// Clearing cursor ends later reset chains and makes canRemove refuse.
		cursor= null;
	}

	
	@Override
	protected Step firstStep() {
		return resetStep;
	}
	
	@Override
	protected void resetItems() {
		super.resetItems();
		items.clear();
	}

	private int  offset= 0;

	private static class ItemMoveHandler extends SegmentList<Knoten> {
		
		@Override
		public boolean canMove( int from, int to, boolean indexed ) {
			// Both ends must pass canRemove.
			if( !canRemove(to) )
				return false;
			if( !canRemove(from) )
				return false;
			return true;
		}

		@Override
		public void moveRange( int from, int to, boolean indexed ) {
			if( from == to ) return;
			if( !canRemove(to) ) return;
			if( !canRemove(from) ) return;
			// Example: with offset 1, moving view index 3 to 1 moves child 2 to position 0.
			to-= owner.offset;
			from-= owner.offset;
			Knoten  bank= ObjectDomain.resolve( owner.cursor );
			OperationList  items= (bank!=null?  bank.getOperationList() : null);
			if( items == null || from < 0 || from >= items.size() )
				return;
			// Targets past the end clamp to the last position and negatives to 0.
			int  dest= Math.min( items.size()-1, Math.max(0,to) );
			if( from == dest ) return; // no movement required
			bank.moveChild( (Knoten)items.get( from ), dest );
		}

		@Override
		public boolean canRemove( int index ) {
			if( owner.sorted ) return false;
			if( owner.cursor == null ) return false;
			// Indexes below offset belong to the inserted head item.
			return (index >= owner.offset);
		}
		
		public SortedChildList  owner;
		
	}

}
