package com.JalnoVo.Parole;

import android.os.Handler;
import android.os.Looper;

import app.data.ArrayShadowList;
import app.hydrate.ObjectDomain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The choice of the receivers of a conversation. The list shows the conversation's receivers and
 * the entries of the current folder of the people (a card or a mail identity each), filtered by
 * a text; the receivers chosen (To, Bcc) or dropped (Remove) are kept here as targets until the
 * caller writes them into the conversation.
 */
public class RecipientSession {

	public enum Action { To, Bcc, Remove }

	/** The shown entries, for a list adapter. */
	public final ArrayShadowList<Knoten> sourceList = new ArrayShadowList<Knoten>();
	/** Contacts outside the vault; the ones the vault knows by their address are listed too. */
	public PhotoSource.Provider listener;

	private final ObjectDomain.Ref<MailConversation> group;
	private final ArrayList<ObjectDomain.Ref<Knoten>> path = new ArrayList<ObjectDomain.Ref<Knoten>>();
	private final LinkedHashMap<Knoten, Action> targets = new LinkedHashMap<Knoten, Action>();
	private final ArrayList<Knoten> added = new ArrayList<Knoten>();
	private final ArrayList<Credential> records = new ArrayList<Credential>();
	private final boolean locked;
	private SyncVault vault;
	private String filter;
	private Knoten selected;
	private boolean setup;
	private boolean paused;

	/**
	 * @param group the conversation, null for a new one
	 * @param book the address book card, where new receivers go
	 * @param people the folder of the people, the first level of the list; null for the book's
	 * @param locked nothing may be chosen
	 */
	public RecipientSession( MailConversation group, Knoten book, Knoten people, boolean locked ) {
		this.group = ObjectDomain.refOf( group );
		this.locked = locked;
		if( people == null ) people = book;
		if( people != null ) path.add( ObjectDomain.refOf( people ) );
		Knoten any = group != null ? group : book != null ? book : people;
		vault = any == null ? null : any.getVault();
	}

	public SyncVault getVault() {
		return vault;
	}

	public void attachVault( SyncVault vault ) {
		if( vault == null || vault == this.vault ) return;
		this.vault = vault;
		reload();
	}

	public boolean isLocked() {
		return locked;
	}

	/** The folder shown now. */
	public Knoten getCurrent() {
		return path.isEmpty() ? null : ObjectDomain.resolve( path.get( path.size() - 1 ) );
	}

	/** At the first level, where the conversation's receivers are listed. */
	public boolean isGroupMode() {
		return path.size() <= 1;
	}

	/** Goes back to the folder shown before; false at the first level. */
	public boolean canGoBack() {
		if( path.size() <= 1 ) return false;
		path.remove( path.size() - 1 );
		reload();
		return true;
	}

	/** Only entries of the vault can be dropped from the list; contacts outside need the device's. */
	public boolean canRemove( Knoten entry ) {
		return entry != null && entry.getVault() != vault;
	}

	/** A folder is opened; any other entry leaves the list and its target. */
	public void removeKnoten( Knoten entry ) {
		if( entry == null ) return;
		if( CardFactory.isFolder( entry ) && !( entry instanceof Credential ) ) {
			path.add( ObjectDomain.refOf( entry ) );
			filter = null;
		} else {
			added.remove( entry );
			if( targets.remove( entry ) != null ) onDataChanged();
			if( selected == entry ) selected = null;
		}
		reload();
	}

	public Knoten getSelected() {
		return selected;
	}

	public HashMap<Knoten, Action> getTargets() {
		return targets;
	}

	public Action getTarget( Knoten entry ) {
		return entry == null ? null : targets.get( entry );
	}

	/** Sets or, with null, clears what happens to an entry. */
	public void setTarget( Knoten entry, Action action ) {
		if( entry == null || locked ) return;
		Action old = action == null ? targets.remove( entry ) : targets.put( entry, action );
		selected = entry;
		if( old != action ) onDataChanged();
	}

	public boolean hasChanges() {
		return !targets.isEmpty();
	}

	/** The mail identities looked up for addresses while the session ran. */
	public ArrayList<Credential> getRecords() {
		return records;
	}

	/** The entry of the vault with this address: a mail identity, else a card. */
	public Knoten findByAddress( Address address ) {
		if( vault == null || address == null || !address.isValid() ) return null;
		Credential c = vault.getProfile().resolve( address, false, false );
		if( c == null ) c = vault.getProfile().resolve( address, true, false );
		if( c != null ) {
			if( !records.contains( c ) ) records.add( c );
			return c;
		}
		return null;
	}

	/** Lists entries that are not in the shown folder, such as imported identities. */
	public void addAll( Collection<? extends Knoten> entries ) {
		if( entries == null ) return;
		for( Knoten k : entries ) {
			if( k != null && !added.contains( k ) ) added.add( k );
		}
		reload();
	}

	public void setFilter( String text ) {
		String f = text == null || text.trim().isEmpty() ? null : text.trim().toLowerCase();
		if( f == null ? filter == null : f.equals( filter ) ) return;
		filter = f;
		reload();
	}

	/** With a filter, the first entry shown. */
	public Knoten getSearchTarget() {
		return filter == null || sourceList.isEmpty() ? null : sourceList.get( 0 );
	}

	private boolean matches( Knoten k ) {
		if( filter == null ) return true;
		String title = k.getTitle();
		if( title != null && title.toLowerCase().contains( filter ) ) return true;
		Address a = k.getTagList().getIdentifier();
		return a != null && a.toString().toLowerCase().contains( filter );
	}

	private void addEntry( ArrayList<Knoten> list, Knoten k ) {
		if( k == null || list.contains( k ) || !k.isLive() || !matches( k ) ) return;
		list.add( k );
	}

	/** Builds the list again. */
	public void reload() {
		if( paused ) paused = false;
		ArrayList<Knoten> list = new ArrayList<Knoten>();
		MailConversation conversation = ObjectDomain.resolve( group );
		if( isGroupMode() && conversation != null ) {
			for( Credential c : conversation.getLeadAddresses() ) addEntry( list, c );
			for( Credential c : conversation.collectRecipients() ) addEntry( list, c );
		}
		for( Knoten k : targets.keySet() ) addEntry( list, k );
		for( Knoten k : added ) addEntry( list, k );
		Knoten current = getCurrent();
		if( current != null ) {
			for( Knoten k : current.getChildren() ) addEntry( list, k );
		}
		if( listener != null && vault != null ) {
			for( PhotoSource contact : listener.getEntries() ) {
				Knoten known = findByAddress( contact.address );
				// the contact stands in the list, not its card that the folder lists
				if( known != null ) list.remove( known.getParent() );
				addEntry( list, known );
			}
		}
		sourceList.clear();
		sourceList.addAll( list );
		if( !setup ) {
			setup = true;
			onSetup();
		}
		onRefreshed();
	}

	/** Builds the list again; from another thread on the main thread, where its views are. */
	public void refresh() {
		if( Looper.myLooper() != Looper.getMainLooper() ) {
			new Handler( Looper.getMainLooper() ).post( this::refresh );
			return;
		}
		reload();
	}

	/** The choice stays as it is; the list is built again when shown. */
	public void save() {
		reload();
	}

	/** The screen is left for a while: nothing is built until the next reload. */
	public void pause() {
		paused = true;
	}

	/** A target was set or cleared. */
	protected void onDataChanged() {
	}

	/** The list was built. */
	protected void onRefreshed() {
	}

	/** The list was built the first time. */
	protected void onSetup() {
	}
}
