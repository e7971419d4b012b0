package com.JalnoVo.Parole;

import java.util.Collections;
import java.util.Comparator;

/** The order of a node's children: as its parent orders, by index, by title, by date; or the reverse. */
public enum SortOrder {
	Parent, Index, Text, Created, Modified, AbsteigendIndex, AbsteigendText, AbsteigendCreated, AbsteigendModified;

	private static final Comparator<Knoten> BY_CREATED = new Comparator<Knoten>() {
		@Override
		public int compare( Knoten a, Knoten b ) {
			long x = a.created == null ? 0 : a.created.getMillis();
			long y = b.created == null ? 0 : b.created.getMillis();
			return x == y ? Knoten.compareTitles( a, b ) : (x < y ? -1 : 1);
		}
	};

	private static final Comparator<Knoten> BY_MODIFIED = new Comparator<Knoten>() {
		@Override
		public int compare( Knoten a, Knoten b ) {
			long x = a.lastModified == null ? 0 : a.lastModified.getMillis();
			long y = b.lastModified == null ? 0 : b.lastModified.getMillis();
			return x == y ? Knoten.compareTitles( a, b ) : (x < y ? -1 : 1);
		}
	};

	/** The order's comparator; null for Parent, which takes the parent's order. */
	public Comparator<Knoten> comparator() {
		switch( this ) {
		case Index: return Knoten.DEFAULT_ORDER;
		case Text: return Knoten.FALLBACK_ORDER;
		case Created: return BY_CREATED;
		case Modified: return BY_MODIFIED;
		case AbsteigendIndex: return Collections.reverseOrder( Knoten.DEFAULT_ORDER );
		case AbsteigendText: return Collections.reverseOrder( Knoten.FALLBACK_ORDER );
		case AbsteigendCreated: return Collections.reverseOrder( BY_CREATED );
		case AbsteigendModified: return Collections.reverseOrder( BY_MODIFIED );
		default: return null;
		}
	}
}
