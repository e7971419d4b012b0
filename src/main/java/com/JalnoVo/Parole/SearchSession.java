package com.JalnoVo.Parole;

import app.hydrate.ObjectDomain;
import app.hydrate.SegmentList;
import core.app.data.ListUpdater;
import core.app.threads.Step;
import util.func.AttachCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * The nodes below a scope node that match a search text, the most recently changed first. A
 * search runs when the text is set and again whenever the list is refreshed; when it is done the
 * attached callback and the listening steps are told.
 */
public class SearchSession extends BaseListView {

	/** Matches a node whose title (or name) holds every word of a text. */
	public static class TextFilter {
		private final String[] words;
		private final boolean caseSensitive;
		private final boolean titles;
		private final boolean names;

		public TextFilter( String text, boolean caseSensitive, boolean titles, boolean names ) {
			this.caseSensitive = caseSensitive;
			this.titles = titles;
			this.names = names;
			String t = text == null ? "" : text.trim();
			if( !caseSensitive ) t = t.toLowerCase( Locale.ROOT );
			words = t.isEmpty() ? new String[0] : t.split( "\\s+" );
		}

		public boolean accepts( Knoten item, boolean immutable ) {
			if( item == null ) return false;
			if( words.length == 0 ) return true;
			StringBuilder text = new StringBuilder();
			if( titles && item.getTitle() != null ) text.append( item.getTitle() ).append( '\n' );
			if( names && item.getName() != null ) text.append( item.getName() );
			String haystack = caseSensitive ? text.toString() : text.toString().toLowerCase( Locale.ROOT );
			for( String w : words )
				if( !haystack.contains( w ) ) return false;
			return true;
		}
	}

	/** Steps that run each time a search is done. */
	public static class Listeners {
		private final ArrayList<Step> steps = new ArrayList<>();

		public void attach( Step step ) {
			if( step != null && !steps.contains( step ) ) steps.add( step );
		}

		public void detach( Step step ) {
			steps.remove( step );
		}

		void fire() {
			for( Step step : new ArrayList<>( steps ) )
				for( Step s = step; s != null; s = s.next() ) {
				}
		}
	}

	public final Listeners listener = new Listeners();
	private ObjectDomain.Ref<Knoten> scopeRef;
	private TextFilter filter;
	private MailFilter extraFilter;
	private Comparator<Knoten> order = Knoten.SEARCH_ORDER;
	private AttachCallback onDone;
	private final ArrayList<Knoten> found = new ArrayList<>();
	private final ListUpdater<Knoten> updater = new ListUpdater<>();

	public SearchSession( Knoten scope ) {
		super( scope == null ? null : scope.getVault(), new SegmentList<Knoten>() );
		scopeRef = ObjectDomain.refOf( scope );
	}

	public Knoten getScope() {
		return ObjectDomain.resolve( scopeRef );
	}

	public void setScope( Knoten scope ) {
		if( ObjectDomain.refersTo( scope, scopeRef ) ) return;
		scopeRef = ObjectDomain.refOf( scope );
		markChanged();
	}

	/** The callback run once each search is done. */
	public void attach( AttachCallback done ) {
		onDone = done;
	}

	public void setOnDone( AttachCallback done ) {
		attach( done );
	}

	/** Searches again for text; an empty text lists every node below the scope. */
	public void search( String text, boolean titles, boolean names ) {
		filter = text == null || text.trim().isEmpty() ? null : new TextFilter( text, false, titles, names );
		refresh();
	}

	/** A further test every found node must pass (null: none); the list is searched again. */
	public void setFilter( MailFilter filter ) {
		extraFilter = filter;
		markChanged();
	}

	/** The order of the found nodes; the default puts the most recently changed first. */
	public void setOrder( Comparator<Knoten> order ) {
		this.order = order == null ? Knoten.SEARCH_ORDER : order;
		markChanged();
	}

	/** True when item matches the current search text (and the further filter). */
	public boolean accepts( Knoten item ) {
		if( item == null ) return false;
		if( extraFilter != null && !extraFilter.accepts( item, true ) ) return false;
		return filter == null || filter.accepts( item, true );
	}

	public void close() {
		release();
	}

	private void collect( Knoten node ) {
		for( Knoten child : node.getChildren() ) {
			if( child == null || !child.isLive() ) continue;
			if( accepts( child ) ) found.add( child );
			collect( child );
		}
	}

	@Override
	protected void resetItems() {
		super.resetItems();
		found.clear();
	}

	@Override
	protected Step firstStep() {
		return new Step() {
			@Override
			public Step next() {
				found.clear();
				Knoten scope = getScope();
				if( scope != null ) collect( scope );
				Collections.sort( found, order );
				for( Step s = updater.update( handler, found, null ); s != null; s = s.next() ) {
				}
				if( onDone != null ) onDone.run();
				listener.fire();
				return null;
			}
		};
	}
}
