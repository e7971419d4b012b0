package com.JalnoVo.Parole;

import java.util.ArrayList;
import java.util.List;

/** A field of a node as its definition (an AttributedItem) gives it. */
public class FieldDefinition {

	private final AttributedItem item;

	public FieldDefinition( AttributedItem item ) {
		this.item = item;
	}

	/** The definitions of the node owner, the deleted ones left out. */
	public static List<FieldDefinition> all( Knoten node ) {
		List<FieldDefinition> result = new ArrayList<FieldDefinition>();
		if( node == null ) return result;
		for( AttributedItem item : node.getDefinitions() )
			if( item != null && !item.isDeleted() ) result.add( new FieldDefinition( item ) );
		return result;
	}

	public AttributedItem getItem() {
		return item;
	}

	public CardField getField() {
		return item == null ? null : item.getCard();
	}

	public String getName() {
		CardField field = getField();
		return field == null ? null : field.getName();
	}

	/** True when this definition stands for entry: the same item, or one with a matching card. */
	public boolean matches( AttributedItem entry ) {
		if( entry == null || item == null ) return false;
		if( entry == item ) return true;
		CardField field = getField();
		return field != null && field.matches( entry.getCard() );
	}
}
