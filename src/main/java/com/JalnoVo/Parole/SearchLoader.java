package com.JalnoVo.Parole;

/**
 * The conversations and mail folders (tag containers) below a node that a filter accepts; without
 * a filter all of them.
 */
public class SearchLoader extends MessageLoaderBase {

	private MailFilter filter;

	public SearchLoader( Knoten source ) {
		super( source );
	}

	/** Takes the filter (null for none) and loads again. */
	public void setFilter( MailFilter filter ) {
		this.filter = filter;
		refresh();
	}

	public MailFilter getFilter() {
		return filter;
	}

	@Override
	protected boolean walks( Knoten node ) {
		return true;
	}

	@Override
	protected boolean accept( Knoten item ) {
		if( !( item instanceof MailConversation || item instanceof TagContainer ) ) return false;
		return filter == null || filter.accepts( item, true );
	}

	/**
	 * Accepts a node whose title or one of whose field values holds the text.
	 */
	public static class TextFilter implements MailFilter {
		private final String text;
		private final boolean exact;
		private final boolean ignoreCase;

		/**
		 * @param exact the whole value must be the text, not only hold it
		 * @param ignoreCase upper and lower case count as the same
		 */
		public TextFilter( String text, boolean exact, boolean ignoreCase ) {
			String t = text == null ? "" : text.trim();
			this.text = ignoreCase ? t.toLowerCase() : t;
			this.exact = exact;
			this.ignoreCase = ignoreCase;
		}

		/** Whether a value matches; an empty text matches every node, no value. */
		protected boolean matchesEntry( String value ) {
			if( value == null || text.isEmpty() ) return false;
			String v = ignoreCase ? value.toLowerCase() : value;
			return exact ? v.equals( text ) : v.contains( text );
		}

		@Override
		public boolean accepts( Knoten node, boolean deep ) {
			if( node == null ) return false;
			if( text.isEmpty() ) return true;
			if( matchesEntry( node.getTitle() ) ) return true;
			if( !deep ) return false;
			for( TagList.TagEntry entry : node.getTagList() ) {
				if( entry != null && matchesEntry( entry.getNameOrNull() ) ) return true;
			}
			return false;
		}
	}
}
