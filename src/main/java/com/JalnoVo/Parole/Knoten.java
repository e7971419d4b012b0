package com.JalnoVo.Parole;

import app.data.OperationList;
import app.hydrate.BaseStream;
import app.hydrate.ByteSource;
import app.hydrate.CachedStream;
import app.hydrate.Context3;
import app.hydrate.DelegatingStream;
import app.hydrate.LazyStream;
import app.hydrate.ObjectDomain;
import app.hydrate.Persist;
import app.hydrate.SeekableSource;
import app.hydrate.StringCodecs;
import app.hydrate.Timestamp;
import app.hydrate.Token;
import app.hydrate.TypedList;
import app.hydrate.WrappedList;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import util.core.StreamException;

/**
 * A node of a vault's tree (registered as type 2). It has a title, a parent and its ordered
 * children, flags, an icon, attachments and the links that other nodes keep to it (the trash, a
 * list's items). A node that is deleted leaves the tree for the vault's trash, from where it can be
 * moved back; deleting it there destroys it.
 */
@Persist.Types({ Knoten.References.class, Knoten.IconData.class, Knoten.KeyBinding.class, AttachmentInfo.class })
public class Knoten extends BaseStream {

	/** Events that {@link #fireEvent(int)} hands to the vault's listeners. */
	public static final int EVENT_CHANGED = 1;
	public static final int EVENT_EDITED = 2;
	public static final int EVENT_SAVED = 3;
	public static final int EVENT_MOVED = 4;
	public static final int EVENT_DELETED = 5;
	public static final int EVENT_ADDED = 6;

	// State bits, kept apart from the flags that callers set.
	static final int STATE_EXPANDED = 1;
	static final int STATE_OPEN = 2;
	static final int STATE_UNREAD = 4;
	static final int STATE_NEW = 8;
	static final int STATE_LOCKED = 16;
	static final int STATE_TRASHED = 32;
	static final int STATE_SELECTED = 64;
	static final int STATE_ARCHIVED = 128;
	static final int STATE_DESTROYED = 256;

	/** The order of a node's children: by their sort index, then by title. */
	public static final Comparator<Knoten> DEFAULT_ORDER = new Comparator<Knoten>() {
		@Override
		public int compare( Knoten a, Knoten b ) {
			if( a.sortIndex != b.sortIndex ) return a.sortIndex < b.sortIndex ? -1 : 1;
			return compareTitles( a, b );
		}
	};

	/** The order used when a folder names none: by title alone. */
	public static final Comparator<Knoten> FALLBACK_ORDER = new Comparator<Knoten>() {
		@Override
		public int compare( Knoten a, Knoten b ) {
			return compareTitles( a, b );
		}
	};

	/** Search results: the most recently changed first. */
	public static final Comparator<Knoten> SEARCH_ORDER = new Comparator<Knoten>() {
		@Override
		public int compare( Knoten a, Knoten b ) {
			long x = a.lastModified == null ? 0 : a.lastModified.getMillis();
			long y = b.lastModified == null ? 0 : b.lastModified.getMillis();
			if( x != y ) return x > y ? -1 : 1;
			return compareTitles( a, b );
		}
	};

	static int compareTitles( Knoten a, Knoten b ) {
		String x = a.title == null ? "" : a.title;
		String y = b.title == null ? "" : b.title;
		return x.compareToIgnoreCase( y );
	}

	String title;
	ObjectDomain.Ref<Knoten> parentRef;
	/** Where a trashed node stood, so that it can be put back. */
	ObjectDomain.Ref<Knoten> formerParentRef;
	WrappedList<Knoten> children;
	WrappedList<Knoten> links;
	/** Flags by number (0 to 63), one bit each. */
	long flags;
	int state;
	byte sortIndex;
	/** The SortOrder of the children, by its ordinal. */
	byte sortOrder;
	byte kind;
	NodeMode nodeMode;
	Placement placement;
	int iconId;
	byte iconType;
	IconData icon;
	byte[] thumbnail;
	Timestamp created;
	Timestamp lastModified;
	TypedList<References> references;
	StringCodecs<byte[]> content;
	ObjectDomain.Ref<VaultItem> listRef;
	ObjectDomain.Ref<Knoten> sourceRef;
	ObjectDomain.Ref<Knoten> homeRef;
	ObjectDomain.Ref<Knoten> alternateRef;
	/** The node's links to its template, its status value and its type. */
	ObjectDomain.Ref<Knoten> templateRef;
	ObjectDomain.Ref<Knoten> statusRef;
	ObjectDomain.Ref<Knoten> typeRef;
	WrappedList<AttributedItem> definitions;
	WrappedList<ProfileRecord> profiles;
	ObjectDomain.Ref<Token> tokenRef;
	KeyBinding keyBinding;

	private transient AttachmentList attachments;
	private transient TagList tagList;
	private transient CardField.Registry fieldRegistry;
	private transient int updates;
	private transient Synchronizer synchronizer;

	/** Creates a node in the vault's domain that is not yet in the tree (a root or the trash). */
	public Knoten( SyncVault vault ) {
		this( vault.getDomain() );
	}

	protected Knoten( ObjectDomain $ ) {
		super( $, true );
		children = new WrappedList<Knoten>();
		links = new WrappedList<Knoten>();
		created = Timestamp.now();
		lastModified = created;
		placement = Placement.Auto;
		state = STATE_NEW;
		SyncVault vault = $.hasRoot() ? getVault() : null;
		if( vault != null ) vault.journalCreated( this );
	}

	/** Creates a node and places it under parent, as hint says. */
	public Knoten( Knoten parent, Placement hint ) {
		this( parent.getDomain() );
		placement = hint == null ? Placement.Auto : hint;
		SyncVault vault = getVault();
		if( vault != null && vault.getStats() != null ) vault.getStats().addNodes( 1 );
		parent.insert( this, hint == Placement.Hinten || hint == null ? -1 : parent.positionFor( this ) );
	}

	protected Knoten( Context3 $ ) {
		super( $, false );
	}

	// ---------------------------------------------------------------- type

	public short typeId() {
		return 2;
	}

	/** A terminal node holds fields. */
	public boolean isTerminal() {
		return false;
	}

	public boolean isContainer() {
		return !isTerminal();
	}

	// ---------------------------------------------------------------- vault

	public SyncVault getVault() {
		return ParoleMessage.entityFromMessage( getDomain() );
	}

	public boolean isValid() {
		return getDomain() != null && (state & STATE_DESTROYED) == 0;
	}

	/** True while the node is in use: valid, and neither in the trash nor destroyed. */
	public boolean isLive() {
		return isValid() && (state & STATE_TRASHED) == 0;
	}

	public boolean isAlive() {
		return isLive();
	}

	public boolean exists() {
		return isValid();
	}

	/** Told that the node's items hold entries that are gone: they are dropped. */
	public void markInvalid() {
		refreshItems();
	}

	public UUID getId() {
		return getOrCreateUuid();
	}

	public void setDirty( boolean dirty ) {
		if( dirty ) touch();
	}

	public void setModified( boolean modified ) {
		if( !modified ) return;
		lastModified = Timestamp.now();
		notifyChanged();
		SyncVault vault = getVault();
		if( vault != null ) vault.journalUpdated( this );
	}

	public Timestamp getLastModified() {
		return lastModified;
	}

	public void setLastModified( Timestamp stamp ) {
		lastModified = stamp;
		touch();
	}

	public Timestamp getCreated() {
		return created;
	}

	/**
	 * Tells the vault's listeners about an event of this node. Every event but a plain change
	 * also marks the node changed.
	 */
	public void fireEvent( int event ) {
		if( event != EVENT_CHANGED ) touch();
		SyncVault vault = getVault();
		if( vault == null ) return;
		if( event == EVENT_ADDED ) vault.notifyAdded( this );
		else vault.notifyNodeState( this );
	}

	// ---------------------------------------------------------------- title and flags

	public String getTitle() {
		return title;
	}

	public String getName() {
		return title == null ? "" : title;
	}

	public void setTitle( String title ) {
		if( title == null ? this.title == null : title.equals( this.title ) ) return;
		this.title = title;
		setModified( true );
	}

	public void setName( String name ) {
		setTitle( name );
	}

	public String getHeader() {
		return getTitle();
	}

	public void setHeader( String header ) {
		setTitle( header );
		fireEvent( EVENT_CHANGED );
	}

	/** True when flag number flag is set. */
	public boolean hasFlag( int flag ) {
		return (flags & (1L << flag)) != 0;
	}

	public void setFlag( int flag ) {
		setFlags( flags | (1L << flag) );
	}

	public void clearFlag( int flag ) {
		setFlags( flags & ~(1L << flag) );
	}

	public long getFlags() {
		return flags;
	}

	public void setFlags( long flags ) {
		if( this.flags == flags ) return;
		this.flags = flags;
		touch();
	}

	public boolean hasState( int bit ) {
		return (state & bit) != 0;
	}

	void setState( int bit, boolean on ) {
		int old = state;
		state = on ? state | bit : state & ~bit;
		if( old != state ) touch();
	}

	public boolean isExpanded() {
		return hasState( STATE_EXPANDED );
	}

	/** A change is told to the vault's listeners: the lists that show the node's children load again. */
	public void setExpanded( boolean expanded ) {
		if( expanded == isExpanded() ) return;
		setState( STATE_EXPANDED, expanded );
		fireEvent( EVENT_CHANGED );
	}

	/**
	 * True while the node is open in its vault: in use (isLive), so screens that show it keep it.
	 * Closing it after use (close) only drops what was loaded for it; it loads again when asked.
	 */
	public boolean isOpen() {
		return isLive();
	}

	public void setOpen( boolean open ) {
		setState( STATE_OPEN, open );
	}

	public boolean isUnread() {
		return hasState( STATE_UNREAD );
	}

	public void setRead( boolean read ) {
		setState( STATE_UNREAD, !read );
	}

	public boolean isNew() {
		return hasState( STATE_NEW );
	}

	/** Confirms a new node: from now on it is kept even when left untitled. */
	public void saveNew() {
		setState( STATE_NEW, false );
		fireEvent( EVENT_SAVED );
	}

	public boolean isLocked() {
		return hasState( STATE_LOCKED );
	}

	public void lock() {
		setState( STATE_LOCKED, true );
	}

	/** A locked-out node is kept from editing. */
	public boolean isLockedOut() {
		return isLocked();
	}

	public boolean isArchived() {
		return hasState( STATE_ARCHIVED );
	}

	public void setArchived( boolean archived ) {
		setState( STATE_ARCHIVED, archived );
	}

	/** Starts a run of changes; listeners hear of them once endUpdate closes the last run. */
	public void beginUpdate() {
		updates++;
	}

	public void endUpdate() {
		if( updates > 0 && --updates == 0 ) fireEvent( EVENT_CHANGED );
	}

	/** Tells the vault's listeners that the node's state changed. */
	public void refreshState() {
		SyncVault vault = getVault();
		if( vault != null ) vault.notifyNodeState( this );
	}

	public boolean isEditable() {
		return isLive() && !isLocked();
	}

	public boolean isWritable() {
		return isEditable();
	}

	public boolean isVisible() {
		return isLive();
	}

	public boolean isTrashed() {
		return hasState( STATE_TRASHED );
	}

	public NodeMode getMode() {
		return nodeMode == null ? NodeMode.Manual : nodeMode;
	}

	public void setMode( NodeMode mode ) {
		this.nodeMode = mode;
		touch();
	}

	public Placement getPlacement() {
		return placement == null ? Placement.Auto : placement;
	}

	public void setPlacement( Placement placement ) {
		this.placement = placement;
		touch();
	}

	/** The placement a new child of this node gets, hint unless it is Auto. */
	public Placement withPlacement( Placement hint ) {
		return hint != null && hint != Placement.Auto ? hint : getPlacement();
	}

	/** The kind of card this node is (see the TYPE_ constants of CardFactory). */
	public int getType() {
		return kind;
	}

	public void setType( int type ) {
		if( kind == (byte) type ) return;
		kind = (byte) type;
		touch();
	}

	/** Makes this node the vault's slot (role) mark. */
	public void setMark( int mark ) {
		SyncVault vault = getVault();
		if( vault != null ) vault.setSlot( mark, this );
	}

	public int getIconId() {
		return iconId;
	}

	public void setIconId( int iconId ) {
		this.iconId = iconId;
		touch();
	}

	public IconData getIconData() {
		return icon;
	}

	public void setIcon( byte[] bytes ) {
		icon = bytes == null ? null : new IconData( this, iconType, bytes );
		touch();
	}

	public void setIconType( byte type ) {
		iconType = type;
		if( icon != null ) icon.type = type;
		touch();
	}

	public void setIconFrom( Knoten other ) {
		iconId = other.iconId;
		iconType = other.iconType;
		icon = other.icon == null ? null : new IconData( this, other.icon.type, other.icon.bytes );
		touch();
	}

	public byte[] getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail( byte[] thumbnail ) {
		this.thumbnail = thumbnail;
		touch();
	}

	public StringCodecs<byte[]> getContent() {
		return content;
	}

	public void setContent( StringCodecs<byte[]> content ) {
		this.content = content;
		setModified( true );
	}

	/** The token that guards the node's content, or null. */
	public Token getToken() {
		return ObjectDomain.resolve( tokenRef );
	}

	/** Sets the node's token; with recursive the nodes below get it as well. */
	public void setToken( ObjectDomain.Ref<Token> token, boolean recursive ) {
		if( !ObjectDomain.sameRef( token, tokenRef ) ) {
			tokenRef = token;
			touch();
		}
		if( recursive ) for( Knoten child : getChildren() ) child.setToken( token, true );
	}

	/** The key the node's fields are read with, and whether they are loaded with it. */
	public KeyBinding getKeyBinding() {
		if( keyBinding == null ) keyBinding = new KeyBinding();
		return keyBinding;
	}

	/** The node's synchronizer, made by createSynchronizer on first use; null when it has none. */
	public Synchronizer getSynchronizer() {
		if( synchronizer == null ) synchronizer = createSynchronizer();
		return synchronizer;
	}

	protected Synchronizer createSynchronizer() {
		return null;
	}

	/** Reads the node's fields again: what was built from them is dropped and listeners hear of it. */
	protected void reloadFields() {
		invalidateCaches();
		refreshState();
	}

	// ---------------------------------------------------------------- tree

	public Knoten getParent() {
		return ObjectDomain.resolve( parentRef );
	}

	public Knoten getParentNode() {
		return getParent();
	}

	public WrappedList<Knoten> getChildren() {
		if( children == null ) children = new WrappedList<Knoten>();
		return children;
	}

	/** The children as a list whose moves and removals are written back to this node. */
	public OperationList<Knoten> getOperationList() {
		return getChildren().referenceTo( this );
	}

	public List<Knoten> children() {
		return getChildren();
	}

	public boolean hasChildren() {
		return getChildren().size() > 0;
	}

	public boolean hasChild( Knoten child ) {
		return child != null && getChildren().contains( child );
	}

	public Knoten getFirstChild() {
		return hasChildren() ? getChildren().get( 0 ) : null;
	}

	public int indexOf( Knoten child ) {
		return getChildren().indexOf( child );
	}

	public Comparator<Knoten> getComparator() {
		return getMode() == NodeMode.Sorted ? DEFAULT_ORDER : null;
	}

	/** The root of the tree this node stands in. */
	public Knoten getTop() {
		Knoten node = this;
		for( Knoten p = node.getParent(); p != null; p = p.getParent() ) node = p;
		return node;
	}

	public boolean isRoot() {
		return getParent() == null && !isTrashed();
	}

	public int getDepth() {
		int depth = 0;
		for( Knoten p = getParent(); p != null; p = p.getParent() ) depth++;
		return depth;
	}

	/** True when this node stands below other (or is other). */
	public boolean isUnder( Knoten other ) {
		for( Knoten n = this; n != null; n = n.getParent() )
			if( n == other ) return true;
		return false;
	}

	public boolean isAncestorOf( Knoten other ) {
		return other != null && other != this && other.isUnder( this );
	}

	/** True when putting this node under target would make it its own ancestor. */
	public boolean wouldCycle( Knoten target ) {
		return target != null && target.isUnder( this );
	}

	/** Where a new child goes among the children when they are kept sorted; else at the end. */
	int positionFor( Knoten child ) {
		Comparator<Knoten> order = getComparator();
		WrappedList<Knoten> list = getChildren();
		if( order == null ) return list.size();
		int i = 0;
		while( i < list.size() && order.compare( list.get( i ), child ) <= 0 ) i++;
		return i;
	}

	/** Inserts node as a child at pos (-1: at the end), taking it from where it stood before. */
	public void insert( Knoten node, int pos ) {
		if( node == null || node == this || node.wouldCycle( this ) ) return;
		node.detachFromParent();
		node.leaveTrash();
		WrappedList<Knoten> list = getChildren();
		if( pos < 0 || pos > list.size() ) pos = list.size();
		list.add( pos, node );
		node.parentRef = ObjectDomain.refOf( this );
		node.touch();
		touch();
		SyncVault vault = getVault();
		if( vault != null ) vault.journalInserted( node, this, pos );
		node.fireEvent( EVENT_ADDED );
	}

	public void addChild( Knoten child ) {
		insert( child, positionFor( child ) );
	}

	public Knoten placeUnder( Knoten parent, Placement hint ) {
		Placement p = parent.withPlacement( hint );
		parent.insert( this, p == Placement.Hinten ? -1 : parent.positionFor( this ) );
		return this;
	}

	public Knoten placeUnder( Knoten parent, int pos ) {
		parent.insert( this, pos );
		return this;
	}

	public boolean canMoveTo( Knoten target ) {
		return target != null && target.canAddChild() && !wouldCycle( target ) && isEditable();
	}

	/** Moves this node under target, at pos (-1: at the end). */
	public boolean moveTo( Knoten target, int pos ) {
		if( !canMoveTo( target ) ) return false;
		Knoten old = getParent();
		if( old == target ) {
			target.moveChild( this, pos );
			return true;
		}
		target.insert( this, pos );
		fireEvent( EVENT_MOVED );
		return true;
	}

	public boolean moveTo( Knoten target ) {
		return moveTo( target, target == null ? -1 : target.positionFor( this ) );
	}

	/** Moves child to position pos among this node's children. */
	public void moveChild( Knoten child, int pos ) {
		WrappedList<Knoten> list = getChildren();
		int from = list.indexOf( child );
		if( from < 0 ) return;
		if( pos < 0 || pos >= list.size() ) pos = list.size() - 1;
		if( from == pos ) return;
		list.remove( from );
		list.add( pos, child );
		touch();
		SyncVault vault = getVault();
		if( vault != null ) vault.journalInserted( child, this, pos );
		child.fireEvent( EVENT_MOVED );
	}

	/**
	 * Replaces the children by list; with unbind the old children that are left lose this parent.
	 * An entry that names no node of this vault (one a replication has not brought yet) is left out.
	 */
	public void setChildren( WrappedList<Knoten> list, boolean unbind ) {
		WrappedList<Knoten> old = getChildren();
		if( unbind ) {
			for( Knoten child : new ArrayList<Knoten>( old ) )
				if( list == null || !list.contains( child ) ) child.parentRef = null;
		}
		children = new WrappedList<Knoten>();
		if( list != null ) {
			for( Knoten child : list ) {
				if( child == null ) continue;
				children.add( child );
				child.parentRef = ObjectDomain.refOf( this );
			}
		}
		touch();
	}

	/** Sorts the children by the node's order, if it keeps one. */
	public void reorderChildren() {
		Comparator<Knoten> order = getComparator();
		if( order == null ) return;
		List<Knoten> sorted = new ArrayList<Knoten>( getChildren() );
		Collections.sort( sorted, order );
		children = new WrappedList<Knoten>();
		children.addAll( sorted );
		touch();
	}

	/** Called when the order of the children was changed from outside; it is written back. */
	public void onOrderChanged() {
		touch();
		fireEvent( EVENT_CHANGED );
	}

	public void commitOrder() {
		onOrderChanged();
	}

	private void detachFromParent() {
		Knoten old = getParent();
		if( old != null ) {
			old.getChildren().remove( this );
			old.touch();
		}
		parentRef = null;
	}

	/** Takes the node out of the tree; it keeps its children. */
	public void detachOwner() {
		detachFromParent();
		touch();
	}

	/** Lets go of the current node before its file is put (importFile): closed, it stays in its folder. */
	public void detach() {
		close();
	}

	private void leaveTrash() {
		if( !isTrashed() ) return;
		SyncVault vault = getVault();
		Knoten trash = vault == null ? null : vault.getTrash();
		if( trash != null ) trash.removeItem( this );
		state &= ~STATE_TRASHED;
		formerParentRef = null;
	}

	/**
	 * Deletes the node: a node in the tree goes to the vault's trash; a node in the trash is
	 * destroyed with its children.
	 */
	public boolean delete() {
		if( isTrashed() ) {
			destroy();
			return true;
		}
		SyncVault vault = getVault();
		if( vault != null && !vault.isDeletable( this ) ) return false;
		Knoten old = getParent();
		detachFromParent();
		formerParentRef = ObjectDomain.refOf( old );
		if( vault != null && vault.moveToTrash( this ) ) state |= STATE_TRASHED;
		touch();
		if( vault != null ) vault.journalDeleted( this );
		fireEvent( EVENT_DELETED );
		return true;
	}

	public boolean delete( boolean destroy ) {
		if( destroy && !isTrashed() ) {
			detachFromParent();
			destroy();
			return true;
		}
		return delete();
	}

	/** Puts a trashed node back where it stood, or under the vault's root. */
	public boolean restore() {
		if( !isTrashed() ) return false;
		Knoten target = ObjectDomain.resolve( formerParentRef );
		SyncVault vault = getVault();
		if( target == null || !target.isLive() ) target = vault == null ? null : vault.getRoot();
		if( target == null ) return false;
		target.insert( this, -1 );
		fireEvent( EVENT_MOVED );
		return true;
	}

	/** Removes the node and its children for good. */
	public void destroy() {
		for( Knoten child : new ArrayList<Knoten>( getChildren() ) ) child.destroy();
		leaveTrash();
		SyncVault vault = getVault();
		if( vault != null && vault.getStats() != null ) vault.getStats().addNodes( -1 );
		state |= STATE_DESTROYED;
		fireEvent( EVENT_DELETED );
		release( (byte) 2 );
	}

	/** Copies title, flags, icon and content of source onto this node. */
	public void copyFrom( Knoten source ) {
		title = source.title;
		flags = source.flags;
		sortIndex = source.sortIndex;
		kind = source.kind;
		sortOrder = source.sortOrder;
		nodeMode = source.nodeMode;
		setIconFrom( source );
		content = source.content;
		thumbnail = source.thumbnail;
		touch();
	}

	/** Sets up a new copy from source; subclasses take over what else they keep. */
	protected void initFrom( Knoten source ) {
		copyFrom( source );
	}

	/** Checks the node's links: those to nodes that are gone are dropped. */
	public void validate() {
		refreshItems();
	}

	/** Forgets the node's passing states (open, expanded, unread, locked, archived). */
	public void clearState() {
		setState( STATE_OPEN | STATE_EXPANDED | STATE_UNREAD | STATE_LOCKED | STATE_ARCHIVED | STATE_SELECTED, false );
	}

	/** Takes over the flags of hint. */
	void applyFlagsFrom( FlagHint hint ) {
		if( hint != null ) setFlags( hint.flags );
	}

	/** Counts the node's attachment streams into counters. */
	void addCounts( Counters counters ) {
		for( References ref : getReferences() )
			if( !ObjectDomain.isEmptyRef( ref.stream ) ) counters.count++;
	}

	/** Brings the flags that follow from the node's state up to date; subclasses add theirs. */
	protected void refreshDerivedFlags() {
	}

	/** A copy of this node (without children) that is not in the tree yet. */
	public Knoten createCopy() {
		Knoten copy = this instanceof FieldListNode ? new FieldListNode( getDomain() ) : new Knoten( getDomain() );
		copy.initFrom( this );
		copy.sourceRef = ObjectDomain.refOf( this );
		return copy;
	}

	/** Copies this node under target; with recursive the children too. */
	public Knoten copyTo( Knoten target, boolean metaOnly, boolean recursive ) {
		Knoten copy = createCopy();
		if( metaOnly ) copy.content = null;
		target.insert( copy, -1 );
		if( recursive )
			for( Knoten child : new ArrayList<Knoten>( getChildren() ) ) child.copyTo( copy, metaOnly, true );
		return copy;
	}

	/** A copy of this node (without its children), placed right after it. */
	public Knoten duplicate() {
		Knoten parent = getParent();
		if( parent == null ) return null;
		Knoten copy = createCopy();
		parent.insert( copy, parent.indexOf( this ) + 1 );
		return copy;
	}

	public Knoten getSource() {
		return ObjectDomain.resolve( sourceRef );
	}

	/** Where the node belongs: its home, else its parent. */
	public ObjectDomain.Ref<Knoten> getHomeRef() {
		return homeRef != null ? homeRef : parentRef;
	}

	public void setHomeRef( ObjectDomain.Ref<Knoten> home ) {
		homeRef = home;
		touch();
	}

	/** Where the node goes when its home is not at hand, or null. */
	public ObjectDomain.Ref<Knoten> getAlternateRef() {
		return alternateRef;
	}

	public void setAlternateRef( ObjectDomain.Ref<Knoten> alternate ) {
		alternateRef = alternate;
		touch();
	}

	/** True when the node may be taken out of its parent. */
	public boolean isRemovable() {
		return !isRoot() && isEditable();
	}

	/** True when refs may be attached to this node. */
	protected boolean canAttach( References refs ) {
		return refs != null && isLive();
	}

	/** The node's place among its siblings changed: the parent orders its children again. */
	protected void invalidateIndex() {
		Knoten parent = getParent();
		if( parent != null ) parent.reorderChildren();
	}

	/** Counts this node and those below it into stats. */
	public void attachStats( SyncVault.Stats stats ) {
		stats.addNodes( 1 );
		int count = references == null ? 0 : references.size();
		if( count > 0 ) stats.addItems( count, 1 );
		for( Knoten child : getChildren() ) child.attachStats( stats );
	}

	/** The mail container that this node lends (a credential's conversation); a plain node lends none. */
	public Knoten getContainer() {
		return null;
	}

	/** The group this node stands in: the nearest group node from here upwards, or null. */
	public GroupNode getGroup() {
		for( Knoten n = this; n != null; n = n.getParent() )
			if( n instanceof GroupNode ) return (GroupNode) n;
		return null;
	}

	/**
	 * Loads what the node keeps apart (children, attachments, tags) before it is worked on; the
	 * field edits are committed, so that the fields hold their current values (a mail's fields
	 * are copied to its messages when it is sent).
	 */
	public void prepare() {
		getChildren();
		getAttachments();
		if( getTagList() != null && tagList.commit() ) touch();
	}

	/**
	 * Closes the node after use: its field edits are committed (and the node written again when
	 * they changed it), then what was loaded for it is dropped (it stays open, see isOpen).
	 */
	public void close() {
		setOpen( false );
		if( tagList != null && tagList.commit() ) touch();
		invalidateCaches();
	}

	/** A node is written with its field edits committed, so that its fields keep the values typed; an editor may still show them, so none leaves the list. */
	@Override
	protected void beforeWrite() {
		super.beforeWrite();
		if( tagList != null && tagList.commit(false) ) touch();
	}

	// ---------------------------------------------------------------- what the tree screens ask

	/** The levels (depths) a dragged node may take in a tree: from the top level to start's child level. */
	public static class Span {
		public final int start;
		public final int end;

		public Span( int start, int end ) {
			this.start = start;
			this.end = end;
		}
	}

	private transient boolean highlighted;
	private transient boolean linkedMode;

	/** True when this node stands below other or is other. */
	public boolean isInside( Knoten other ) {
		return other != null && isUnder( other );
	}

	public boolean isDescendantOf( Knoten other ) {
		return other != null && other != this && isUnder( other );
	}

	public boolean isChildOf( Knoten other ) {
		return other != null && getParent() == other;
	}

	/** True while the node is in use and hangs in its tree. */
	public boolean isAttached() {
		return isLive() && (isRoot() || getParent() != null);
	}

	public boolean isTopLevel() {
		Knoten parent = getParent();
		return parent != null && parent.getParent() == null;
	}

	/** The children of this node's parent (this node among them), as a list whose moves are written back. */
	public OperationList<Knoten> getSiblings() {
		Knoten parent = getParent();
		return parent == null ? null : parent.getOperationList();
	}

	/** The place of this node among its siblings. */
	public int getIndex() {
		Knoten parent = getParent();
		return parent == null ? 0 : parent.indexOf( this );
	}

	/** Moves this node to place pos among its siblings. */
	public void setPosition( int pos ) {
		Knoten parent = getParent();
		if( parent != null && pos >= 0 ) parent.moveChild( this, pos );
	}

	/** How many levels this node stands below anchor (0: it is anchor); -1 when it is not below it. */
	public int getLevelBelow( Knoten anchor ) {
		int level = 0;
		for( Knoten n = this; n != null; n = n.getParent(), level++ )
			if( n == anchor ) return level;
		return -1;
	}

	/** Expands this node and every node between it and target, so that target shows in a tree from here. */
	public Knoten expandTo( Knoten target ) {
		if( target == null || !target.isUnder( this ) ) return this;
		for( Knoten n = target.getParent(); n != null; n = n.getParent() ) {
			n.setExpanded( true );
			if( n == this ) break;
		}
		return this;
	}

	/** The nearest node that holds both this node and start (start itself when this node is below it). */
	public Knoten findAnchor( Knoten start ) {
		for( Knoten n = start; n != null; n = n.getParent() )
			if( isUnder( n ) ) return n;
		return null;
	}

	/** Expands or collapses this node; deep does the same to every node below it. */
	public void changeExpanded( boolean expand, boolean deep ) {
		setExpanded( expand );
		if( !deep ) return;
		for( Knoten child : getChildren() )
			if( child != null ) child.changeExpanded( expand, true );
	}

	/** Where this node may go when dropped after row: from the top level down to row's children. */
	public Span spanOf( Knoten row ) {
		if( row == null ) return null;
		return new Span( 1, row.getDepth() + 1 );
	}

	/** True when this node may be moved to stand at depth after row: under row or one of its ancestors. */
	public boolean canMoveTo( Knoten row, int depth ) {
		Knoten parent = row;
		while( parent != null && parent.getDepth() >= depth ) parent = parent.getParent();
		if( parent == null || parent.getDepth() != depth - 1 ) return false;
		return parent == getParent() ? isEditable() : canMoveTo( parent );
	}

	/** Moves this node to stand at depth right after row: first under row, or after row's ancestor at that depth. */
	public boolean moveAfter( Knoten row, int depth ) {
		if( !canMoveTo( row, depth ) ) return false;
		Knoten parent = row, before = null;
		while( parent.getDepth() >= depth ) {
			before = parent;
			parent = parent.getParent();
		}
		WrappedList<Knoten> list = parent.getChildren();
		int pos = before == null ? 0 : list.indexOf( before ) + 1;
		if( parent == getParent() && list.indexOf( this ) < pos ) pos--;
		return moveTo( parent, pos );
	}

	/** The flags that mark a node for the admin (quick link) row; inherited when an ancestor has them. */
	public boolean hasAdminFlag( int flag ) {
		return hasFlag( flag );
	}

	public boolean hasInheritedAdminFlag( int flag ) {
		for( Knoten n = getParent(); n != null; n = n.getParent() )
			if( n.hasFlag( flag ) ) return true;
		return false;
	}

	/** Marks the node as the target of a drag. */
	public void setHighlighted( boolean on ) {
		highlighted = on;
	}

	/** The node shows the nodes that link to it instead of its children. */
	public void setLinkedMode( boolean on ) {
		linkedMode = on;
	}

	/** Locks or unlocks the node, and with subnodes every node below it. */
	public void setLocked( boolean lock, boolean subnodes ) {
		int before = state;
		state = lock ? (state | STATE_LOCKED) : (state & ~STATE_LOCKED);
		if( state != before ) touch();
		if( !subnodes ) return;
		for( Knoten child : getChildren() )
			if( child != null ) child.setLocked( lock, true );
	}

	public boolean isDraggable() {
		return isEditable() && !isRoot();
	}

	public boolean canMove() {
		return isEditable() && !isRoot();
	}

	public boolean canAddChild() {
		return isEditable();
	}

	/** A card (a node without children) ends a search when it is tapped. */
	public boolean closesOnTap() {
		return !hasChildren();
	}

	/** A plain node of the tree (not a credential or other special node). */
	public boolean isRegular() {
		SyncVault vault = getVault();
		return vault != null && vault.isRegularNode( this );
	}

	/** True when the node holds fields. */
	public boolean isField() {
		return getDefinitions().size() > 0;
	}

	/** True while the node is open (shown). */
	public boolean isActive() {
		return isOpen();
	}

	public SortOrder getSortOrder() {
		SortOrder[] all = SortOrder.values();
		return sortOrder >= 0 && sortOrder < all.length ? all[sortOrder] : SortOrder.Parent;
	}

	/** Sets the order of the children and sorts them by it (Parent takes the parent's order). */
	public void setSortOrder( SortOrder order ) {
		if( order == null ) order = SortOrder.Parent;
		sortOrder = (byte) order.ordinal();
		touch();
		Comparator<Knoten> c = order.comparator();
		if( c == null && getParent() != null ) c = getParent().getSortOrder().comparator();
		if( c == null ) return;
		getOperationList().sort( c );
		setMode( NodeMode.Index );
	}

	public ObjectDomain.Ref<Knoten> getTemplateRef() {
		return templateRef;
	}

	public void setTemplate( Knoten template ) {
		templateRef = ObjectDomain.refOf( template );
		touch();
	}

	/** The value node (of a status folder) that this node's status is set to. */
	public ObjectDomain.Ref<Knoten> getStatusRef() {
		return statusRef;
	}

	public void setStatus( Knoten status ) {
		statusRef = ObjectDomain.refOf( status );
		touch();
	}

	public ObjectDomain.Ref<Knoten> getTypeRef() {
		return typeRef;
	}

	public void setTypeRef( Knoten type ) {
		typeRef = ObjectDomain.refOf( type );
		touch();
	}

	/** What the node's status cell shows. */
	public KnotenStatus getStatus() {
		return KnotenStatus.of( this );
	}

	public byte getSortIndex() {
		return sortIndex;
	}

	public void setSortIndex( byte index ) {
		if( sortIndex == index ) return;
		sortIndex = index;
		touch();
		Knoten parent = getParent();
		if( parent != null ) parent.reorderChildren();
	}

	/** Moves this node into its next sibling, as that one's first child. */
	public boolean moveIntoNext() {
		Knoten parent = getParent();
		if( parent == null ) return false;
		int i = parent.indexOf( this );
		if( i < 0 || i + 1 >= parent.getChildren().size() ) return false;
		return moveTo( parent.getChildren().get( i + 1 ), 0 );
	}

	/** Moves this node into its previous sibling, as that one's last child. */
	public boolean moveIntoPrev() {
		Knoten parent = getParent();
		if( parent == null ) return false;
		int i = parent.indexOf( this );
		if( i < 1 ) return false;
		return moveTo( parent.getChildren().get( i - 1 ), -1 );
	}

	/** Moves this node out of its parent, to stand right after it. */
	public boolean moveOutNext() {
		Knoten parent = getParent();
		Knoten grand = parent == null ? null : parent.getParent();
		if( grand == null ) return false;
		return moveTo( grand, grand.indexOf( parent ) + 1 );
	}

	/** Moves this node out of its parent, to stand right before it. */
	public boolean moveOutPrev() {
		Knoten parent = getParent();
		Knoten grand = parent == null ? null : parent.getParent();
		if( grand == null ) return false;
		return moveTo( grand, grand.indexOf( parent ) );
	}

	/** Moves this node's children to stand after it, as its next siblings. */
	public boolean moveSubsToNext() {
		Knoten parent = getParent();
		if( parent == null ) return false;
		ArrayList<Knoten> subs = new ArrayList<>( getChildren() );
		int pos = parent.indexOf( this ) + 1;
		for( Knoten child : subs )
			if( child != null && child.moveTo( parent, pos ) ) pos++;
		return !subs.isEmpty();
	}

	/** Moves this node's siblings into it, as its children. */
	public boolean moveSiblingsIntoSub() {
		Knoten parent = getParent();
		if( parent == null ) return false;
		boolean moved = false;
		for( Knoten sibling : new ArrayList<>( parent.getChildren() ) )
			if( sibling != null && sibling != this ) moved |= sibling.moveTo( this, -1 );
		return moved;
	}

	// ---------------------------------------------------------------- links and items

	/** Nodes this node keeps links to (the trash its deleted nodes, a list its items). */
	public WrappedList<Knoten> getLinks() {
		if( links == null ) links = new WrappedList<Knoten>();
		return links;
	}

	public WrappedList<Knoten> getItems() {
		return getLinks();
	}

	public void add( Knoten node ) {
		if( node == null || getLinks().contains( node ) ) return;
		links.add( node );
		touch();
	}

	public void removeItem( Knoten node ) {
		if( getLinks().remove( node ) ) touch();
	}

	/** Drops links whose nodes are gone. */
	public void refreshItems() {
		if( getLinks().prune( true ) ) touch();
	}

	public void linkTo( Knoten target ) {
		if( target != null ) target.add( this );
	}

	public void linkChild( Knoten child ) {
		add( child );
	}

	public void unlinkChild( Knoten child ) {
		removeItem( child );
	}

	public static void unlink( Knoten node ) {
		if( node != null ) node.detachOwner();
	}

	/** The list that the node was made in; its own events are not replicated back to it. */
	public ObjectDomain.Ref<VaultItem> getCreatorRef() {
		return listRef;
	}

	public void setList( ObjectDomain.Ref<VaultItem> list, boolean recursive ) {
		listRef = list;
		touch();
		if( recursive ) for( Knoten child : getChildren() ) child.setList( list, true );
	}

	// ---------------------------------------------------------------- attachments

	public TypedList<References> getReferences() {
		if( references == null ) references = new TypedList<References>();
		return references;
	}

	protected AttachmentList createAttachmentList() {
		AttachmentList list = new AttachmentList();
		for( References ref : getReferences() ) list.items.add( createAttachment( ref ) );
		return list;
	}

	protected Attachment createAttachment( References inner ) {
		return new Attachment( inner );
	}

	protected Payload createPayload( byte[] data ) {
		return new Payload( null, new Bytes( data ) );
	}

	public void setAttachments( AttachmentList list ) {
		attachments = list;
	}

	/** Builds the attachment list again from the node's records. */
	public void rebuildAttachments() {
		attachments = createAttachmentList();
	}

	/** Drops what was built from the node's records; it is built again when asked for. */
	public void invalidateCaches() {
		attachments = null;
		tagList = null;
	}

	public AttachmentList getAttachments() {
		if( attachments == null ) attachments = createAttachmentList();
		return attachments;
	}

	/** Adds an attachment that keeps its bytes in the node's record. */
	public Attachment attachBytes( AttachmentInfo info, byte[] data ) {
		References ref = new References( this, info, createPayload( data ) );
		getReferences().add( ref );
		attachments = null;
		setModified( true );
		return createAttachment( ref );
	}

	/** Adds an attachment whose bytes are read from data into a stream of the node's vault. */
	public LazyStream attachStream( AttachmentInfo info, SeekableSource data ) {
		ObjectDomain domain = getDomain();
		CachedStream chunk = new CachedStream( domain, data, 0 );
		LazyStream stream = new LazyStream( domain, chunk, null, chunk.getLength() );
		addAttachment( info, stream );
		return stream;
	}

	/** Adds a stream of the node's vault as an attachment. */
	public Attachment addAttachment( AttachmentInfo info, LazyStream stream ) {
		References ref = new References( this, info, null );
		ref.stream = ObjectDomain.refOf( stream );
		getReferences().add( ref );
		attachments = null;
		setModified( true );
		return createAttachment( ref );
	}

	public boolean containsStream( ObjectDomain.Ref<LazyStream> stream ) {
		for( References ref : getReferences() )
			if( ref.stream != null && ObjectDomain.sameRef( ref.stream, stream ) ) return true;
		return false;
	}

	private int streamIndex( ObjectDomain.Ref<LazyStream> stream ) {
		TypedList<References> list = getReferences();
		for( int i = 0; i < list.size(); i++ )
			if( list.get( i ).stream != null && ObjectDomain.sameRef( list.get( i ).stream, stream ) ) return i;
		return -1;
	}

	public void moveStreamTo( ObjectDomain.Ref<LazyStream> stream, int index ) {
		int from = streamIndex( stream );
		if( from < 0 ) return;
		TypedList<References> list = getReferences();
		References ref = list.remove( from );
		list.add( Math.max( 0, Math.min( index, list.size() ) ), ref );
		attachments = null;
		touch();
	}

	/**
	 * Puts a stream replayed from a peer at its position (the end when none is given); a stream
	 * that the node holds already is moved there. False when there is no stream.
	 */
	public boolean placeStream( ObjectDomain.Ref<LazyStream> stream, StringCodecs<Position> position ) {
		if( ObjectDomain.isEmptyRef( stream ) ) return false;
		if( !containsStream( stream ) ) {
			References ref = new References( this, null, null );
			ref.stream = stream;
			getReferences().add( ref );
			attachments = null;
		}
		Position at = StringCodecs.isEmpty( position ) ? null : position.get();
		moveStreamTo( stream, at == null ? getReferences().size() : at.getIndex() );
		return true;
	}

	public void moveStreamNextTo( ObjectDomain.Ref<LazyStream> stream, Knoten next ) {
		int at = next == null ? -1 : next.getReferences().size();
		moveStreamTo( stream, at < 0 ? getReferences().size() : at );
	}

	// ---------------------------------------------------------------- tags

	/** A node without tags of its own has an empty list. */
	protected TagList createHelper() {
		return new ProviderTagList( this, null );
	}

	public TagList getTagList() {
		if( tagList == null ) tagList = createHelper();
		return tagList;
	}

	public void setTagList( TagList list ) {
		tagList = list;
	}

	/** A tag entry was edited: the node is written again. */
	public void onSelectedEdited() {
		setModified( true );
	}

	// ---------------------------------------------------------------- fields and profiles

	/** The node that holds this one. */
	public Knoten getOwner() {
		return getParent();
	}

	/** The field definitions of this node. */
	public WrappedList<AttributedItem> getDefinitions() {
		if( definitions == null ) definitions = new WrappedList<AttributedItem>();
		return definitions;
	}

	/** The fields known in this node's tree; the tree's top keeps them. */
	public CardField.Registry getFieldRegistry() {
		Knoten top = getTop();
		if( top.fieldRegistry == null ) top.fieldRegistry = new CardField.Registry();
		return top.fieldRegistry;
	}

	/** The flags that a field made for this node starts with. */
	public short getCardScope() {
		return 0;
	}

	/** The format that a field made for this node starts with. */
	public byte getDefaultFormat() {
		return 0;
	}

	public ProfileList getProfileRecords() {
		if( profiles == null ) profiles = new WrappedList<ProfileRecord>();
		return new ProfileList( this, profiles );
	}

	/** The profile records kept with a node, in the order of their sort keys. */
	public static class ProfileList {
		private final BaseStream owner;
		private final WrappedList<ProfileRecord> records;

		public ProfileList( BaseStream owner, WrappedList<ProfileRecord> records ) {
			this.owner = owner;
			this.records = records;
		}

		public void addRecord( ProfileRecord record ) {
			if( record == null || records.contains( record ) ) return;
			int i = 0;
			while( i < records.size() && ProfileRecord.ORDER_BY_KEY.compare( records.get( i ), record ) <= 0 ) i++;
			records.add( i, record );
			owner.touch();
		}

		public void removeRecord( ProfileRecord record ) {
			if( records.remove( record ) ) owner.touch();
		}

		public int size() {
			return records.size();
		}

		public ProfileRecord[] toArray() {
			return records.toArray( new ProfileRecord[records.size()] );
		}
	}

	// ---------------------------------------------------------------- nested types

	/** The key of a node's fields and whether the fields are loaded with it. */
	public static class KeyBinding {
		Token key;
		transient boolean loaded;

		public KeyBinding() {
		}

		protected KeyBinding( Context3 $ ) {
		}

		public Token getKey() {
			return key;
		}

		public void setKey( Token key ) {
			this.key = key;
			loaded = false;
		}

		public boolean isLoaded() {
			return loaded;
		}

		public void setLoaded( boolean loaded ) {
			this.loaded = loaded;
		}

		/** No without a key; Synced once the fields are loaded with it, Pendings before. */
		public SyncVault.SyncState getSyncState() {
			if( key == null ) return SyncVault.SyncState.No;
			return loaded ? SyncVault.SyncState.Synced : SyncVault.SyncState.Pendings;
		}
	}

	/** An attachment of a node: its record, its data and what is known about it. */
	public static class Attachment {
		private References reference;

		public Attachment() {
		}

		public Attachment( References inner ) {
			reference = inner;
		}

		public References getReference() {
			return reference;
		}

		public AttachmentInfo getAccount() {
			return reference == null ? null : reference.info;
		}

		public AttachmentInfo getInfo() {
			return getAccount();
		}

		public ObjectDomain.Ref<LazyStream> getKeys() {
			return reference == null ? null : reference.stream;
		}

		/** The stream that holds the attachment's data, null when it is kept in the record. */
		public LazyStream getStream() {
			return reference == null ? null : reference.getStream();
		}

		/** The attachment's data from its start, null when it is not at hand. */
		public SeekableSource openStream() {
			LazyStream stream = getStream();
			if( stream != null ) return stream.getData();
			if( reference == null || reference.payload == null || reference.payload.source == null ) return null;
			ByteSource source = reference.payload.source;
			try {
				source.seek( 0 );
			} catch( StreamException ex ) {
				return null;
			}
			return new DelegatingStream( source );
		}

		public Token getBodyRef() {
			return reference == null || reference.payload == null ? null : reference.payload.token;
		}

		/** The attachment's data, empty when it is not at hand. */
		public Payload getBody() {
			if( reference == null || reference.payload == null ) return new Payload( null, new Bytes( null ) );
			return reference.payload;
		}

		/** Opens the attachment: its info, or null when it has none. */
		public AttachmentInfo open() {
			return getAccount();
		}
	}

	/** The attachments of a node. */
	public static class AttachmentList extends AbstractList<Attachment> {
		final List<Attachment> items = new ArrayList<Attachment>();

		public AttachmentList() {
		}

		@Override
		public Attachment get( int index ) {
			return items.get( index );
		}

		@Override
		public int size() {
			return items.size();
		}
	}

	/** The record of one attachment: its info and where its data is. */
	public static class References {
		ObjectDomain.Ref<Knoten> owner;
		AttachmentInfo info;
		ObjectDomain.Ref<LazyStream> stream;
		StringCodecs<?> data;
		transient Payload payload;

		public References( Knoten owner, AttachmentInfo info, Payload payload ) {
			this.owner = ObjectDomain.refOf( owner );
			this.info = info;
			this.payload = payload;
		}

		protected References( Context3 $ ) {
		}

		public StringCodecs<?> getData() {
			return data;
		}

		public Knoten target() {
			return ObjectDomain.resolve( owner );
		}

		public LazyStream getStream() {
			return ObjectDomain.resolve( stream );
		}
	}

	/** Data of an attachment with the token that guards it. */
	public static class Payload {
		final Token token;
		final ByteSource source;

		public Payload( Token token, ByteSource source ) {
			this.token = token;
			this.source = source;
		}

		public Token getToken() {
			return token;
		}

		public ByteSource getSource() {
			return source;
		}

		/** Writes the data's length into buf at p in 4 bytes. Returns the offset after it. */
		public int encode( byte[] buf, int p ) {
			int length = source == null ? 0 : source.getLength();
			for( int shift = 24; shift >= 0; shift -= 8 ) buf[p++] = (byte) (length >> shift);
			return p;
		}
	}

	/** A node's icon: its type, its bytes, and the bitmap made from them once shown. */
	public static class IconData {
		private Knoten owner;
		public byte type;
		public byte[] bytes;
		public transient Object cached;

		public IconData( Knoten owner, byte type, byte[] bytes ) {
			this.owner = owner;
			this.type = type;
			this.bytes = bytes;
		}

		protected IconData( Context3 $ ) {
		}

		public Knoten getOwner() {
			return owner;
		}
	}

	/** A byte source over an array. */
	static class Bytes implements ByteSource {
		private final byte[] data;
		private int pos;

		Bytes( byte[] data ) {
			this.data = data == null ? new byte[0] : data;
		}

		@Override
		public int read( byte[] buffer, int offset, int length ) {
			if( pos >= data.length ) return -1;
			int n = Math.min( length, data.length - pos );
			System.arraycopy( data, pos, buffer, offset, n );
			pos += n;
			return n;
		}

		@Override
		public int getLength() {
			return data.length;
		}

		@Override
		public int getPosition() {
			return pos;
		}

		@Override
		public int seek( int p ) {
			pos = Math.max( 0, Math.min( p, data.length ) );
			return pos;
		}
	}
}
