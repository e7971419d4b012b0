package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.WrappedList;

/**
 * The nodes a vault changed, newest last, for undo. A change merged into the last one adds no
 * step; trim keeps the newest LIMIT steps.
 */
public class UndoStack extends BaseStream {

	static final int  LIMIT= 50;

	WrappedList<Knoten>  steps= new WrappedList<Knoten>();
	int  position;

	public UndoStack( SyncVault vault ) {
		super( vault.getDomain(), true );
	}

	protected UndoStack( Context3 $ ) {
		super( $, true );
	}

	/** Records a change of node; false when it merged into the last step. */
	public boolean record( Knoten node, boolean merge ) {
		if( node == null ) return false;
		while( steps.size() > position ) steps.tryRemoveAt( steps.size() - 1 );
		if( merge && position > 0 && steps.get( position - 1 ) == node ) return false;
		steps.add( node );
		position= steps.size();
		touch();
		return true;
	}

	public boolean isEmpty() {
		return steps.size() == 0;
	}

	public boolean canUndo() {
		return position > 0;
	}

	public boolean canRedo() {
		return position < steps.size();
	}

	/** The last step can be done again on its node. */
	public boolean canRepeat() {
		return position > 0 && steps.get( position - 1 ) != null;
	}

	public void trim() {
		int over= steps.size() - LIMIT;
		if( over <= 0 ) return;
		for( int i= 0; i < over; i++ ) steps.tryRemoveAt( 0 );
		position= Math.max( 0, position - over );
		touch();
	}
}
