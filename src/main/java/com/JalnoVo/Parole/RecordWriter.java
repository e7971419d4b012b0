package com.JalnoVo.Parole;

/** Writes new records into a node. */
public final class RecordWriter {

	private RecordWriter() {
	}

	/** A new field definition kept in owner, without a card yet; null when owner is not valid. */
	public static AttributedItem createItem( Knoten owner ) {
		if( owner == null || !owner.isValid() ) return null;
		AttributedItem item = new AttributedItem( owner, null );
		owner.getDefinitions().add( item );
		owner.touch();
		return item;
	}
}
