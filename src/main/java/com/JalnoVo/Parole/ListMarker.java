package com.JalnoVo.Parole;

import app.hydrate.Context3;
import app.hydrate.ObjectDomain;

/**
 * Marks in the journal where the changes of one list start or end.
 */
public class ListMarker extends JournalEntry {

	ObjectDomain.Ref<VaultItem>  listRef;
	boolean  start;

	public ListMarker( VaultItem list, boolean start ) {
		super( list.getDomain() );
		listRef= ObjectDomain.refOf( list );
		this.start= start;
	}

	protected ListMarker( Context3 $ ) {
		super( $ );
	}

	public boolean isFor( VaultItem list ) {
		return list != null && ObjectDomain.resolve( listRef ) == list;
	}

	public boolean isStart() {
		return start;
	}

	@Override
	public ObjectDomain.Ref<VaultItem> getSubjectRef() {
		return listRef;
	}

	public ObjectDomain.Ref<VaultItem> getListRef() {
		return listRef;
	}
}
