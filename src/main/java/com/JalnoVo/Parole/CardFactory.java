package com.JalnoVo.Parole;

import app.threads.TaskManager;

/**
 * Creates the cards (nodes with their fields) of a vault, the folders of its roles (slots) and the
 * folders of the card templates ({@link Cipher}), and tells what kind of card a node is.
 */
public class CardFactory {

	/** Kinds of card, kept in a node's type. */
	public static final int TYPE_CARD = 0;
	public static final int TYPE_FOLDER = 1;
	public static final int TYPE_CATEGORY = 2;
	public static final int TYPE_LIST = 3;
	public static final int TYPE_LINK = 4;
	public static final int TYPE_MAIL_INTRO = 5;
	public static final int TYPE_MAIL_HEADER = 6;

	/** The role slots a new vault gets as folders. */
	private static final int[] STANDARD_SLOTS = { 1, 2, 3, 4, 5, 6, 8, 9, 14, 28, 47 };
	/** The slots that hold mail. */
	private static final int[] MAIL_SLOTS = { 21, 22, 30, 31, 34 };
	/** The slots kept on this device only. */
	private static final int[] LOCAL_SLOTS = { 8, 40, 41 };

	/** Gives the templates; the app sets it from its resources. */
	public interface TemplateSource {
		Cipher get();
	}

	public static TemplateSource templates;

	/** A node made or found by the factory; record stores a new node once it is filled. */
	public static class FactoryResult {
		public final Knoten knoten;
		public final Record record;

		FactoryResult( Knoten knoten ) {
			this.knoten = knoten;
			this.record = new Record( knoten );
		}
	}

	/** Stores a new node: until then the node counts as new and may be dropped. */
	public static class Record {
		private final Knoten knoten;

		Record( Knoten knoten ) {
			this.knoten = knoten;
		}

		public void commit() {
			if( knoten != null && knoten.isNew() ) knoten.saveNew();
		}
	}

	final SyncVault vault;
	private Cipher cipher;

	public CardFactory( SyncVault vault ) {
		this.vault = vault;
	}

	// ------------------------------------------------------------ kinds

	public static boolean isFolder( Knoten k ) {
		if( k == null ) return false;
		int t = k.getType();
		return t == TYPE_FOLDER || t == TYPE_CATEGORY || t == TYPE_LIST || k.getParent() == null;
	}

	public static boolean isCategory( Knoten k ) {
		return k != null && k.getType() == TYPE_CATEGORY;
	}

	public static boolean isList( Knoten k ) {
		return k != null && k.getType() == TYPE_LIST;
	}

	/** A group holds other nodes: a folder of any kind. */
	public static boolean isGroup( Knoten k ) {
		return isFolder( k );
	}

	/** A leaf is a card: it holds fields, not other cards. */
	public static boolean isLeaf( Knoten k ) {
		return k != null && !isFolder( k ) && k.getType() != TYPE_LINK;
	}

	/** A card whose parent is a category, so it has the category's fields. */
	public static boolean isCardElement( Knoten k ) {
		return isLeaf( k ) && isCategory( k.getParent() );
	}

	public static boolean isEditable( Knoten k ) {
		return isLeaf( k ) && k.isEditable();
	}

	public static boolean isSpecialLink( Knoten k ) {
		return k != null && k.getType() == TYPE_LINK;
	}

	public static boolean isMailIntro( Knoten k ) {
		return k != null && k.getType() == TYPE_MAIL_INTRO;
	}

	public static boolean isMailHeader( Knoten k ) {
		return k != null && k.getType() == TYPE_MAIL_HEADER;
	}

	/** True for the vault's root and for a node that holds a role slot. */
	public static boolean isRootOf( Knoten k ) {
		if( k == null ) return false;
		SyncVault v = k.getVault();
		if( v == null ) return false;
		if( k == v.getRoot() ) return true;
		for( int i = 0; i <= 47; i++ )
			if( v.getSlot( i ) == k ) return true;
		return false;
	}

	public static boolean isFavorites( Knoten k ) {
		return inSlots( k, 8, 9 );
	}

	public static boolean isMailFolder( Knoten k ) {
		return k instanceof MailConversation || inSlots( k, MAIL_SLOTS );
	}

	public static boolean isLocalFolder( Knoten k ) {
		return inSlots( k, LOCAL_SLOTS );
	}

	private static boolean inSlots( Knoten k, int... slots ) {
		if( k == null ) return false;
		SyncVault v = k.getVault();
		if( v == null ) return false;
		for( int slot : slots )
			if( v.getResolvedSlot( slot ) == k ) return true;
		return false;
	}

	// ------------------------------------------------------------ templates

	/** The templates, loaded once per factory; null when the app gave none. */
	public Cipher getCipher() {
		if( cipher == null && templates != null ) cipher = templates.get();
		return cipher;
	}

	/** Loads the templates before a run of creations. */
	public void prepare() {
		getCipher();
	}

	/** The option a new card gets by default: the first one. */
	public Cipher.CipherOption getDefaultType() {
		Cipher c = getCipher();
		return c == null || c.options.isEmpty() ? null : c.options.get( 0 );
	}

	/**
	 * The first value node of an option's folder (its parent is the folder, its siblings the other
	 * values in slot order); with create the folder is made under the status role (slot 4) when
	 * it is missing.
	 */
	public Knoten findKnoten( Cipher.CipherOption option, boolean create ) {
		if( option == null || vault == null ) return null;
		Knoten folder = findOptionFolder( option );
		if( folder == null ) {
			if( !create ) return null;
			folder = createOptionFolder( option );
		}
		if( folder == null ) return null;
		return folder.getChildren().isEmpty() ? null : folder.getChildren().get( 0 );
	}

	/** The folder of an option (of the default option for null), if the vault has it. */
	public FactoryResult find( Cipher.CipherOption option ) {
		if( option == null ) option = getDefaultType();
		Knoten folder = option == null ? null : findOptionFolder( option );
		return folder == null ? null : new FactoryResult( folder );
	}

	private Knoten findOptionFolder( Cipher.CipherOption option ) {
		Knoten stati = vault.getResolvedSlot( 4 );
		if( stati == null ) return null;
		for( Knoten k : stati.getChildren() )
			if( k != null && k.isLive() && option.title != null && option.title.equals( k.getTitle() ) ) return k;
		return null;
	}

	private Knoten createOptionFolder( Cipher.CipherOption option ) {
		Knoten folder = new Knoten( getFolder( 4 ), Placement.Hinten );
		folder.setTitle( option.title );
		folder.setType( TYPE_CATEGORY );
		for( Cipher.KnotenSlot slot : option.slots ) {
			Knoten value = new Knoten( folder, Placement.Hinten );
			value.setTitle( slot.label );
			value.setIconId( slot.iconId );
		}
		return folder;
	}

	/** Makes the folders of the chosen options (all for null); the result is the first one made. */
	public FactoryResult addContent( Cipher.Options chosen ) {
		Cipher c = getCipher();
		if( c == null || vault == null ) return null;
		Knoten first = null;
		for( int i = 0; i < c.options.size(); i++ ) {
			if( chosen != null && !chosen.isChosen( i ) ) continue;
			Cipher.CipherOption option = c.options.get( i );
			Knoten folder = findOptionFolder( option );
			if( folder == null ) folder = createOptionFolder( option );
			if( first == null ) first = folder;
		}
		return first == null ? null : new FactoryResult( first );
	}

	/** Fills a new vault: its role folders and the folders of every template option. */
	public void addDefault() {
		commit();
		addContent( null );
	}

	// ------------------------------------------------------------ roles

	/** Gives a new vault the folders of its standard roles. */
	public void commit() {
		if( vault == null ) return;
		for( int slot : STANDARD_SLOTS )
			getFolder( slot );
	}

	/** As commit, reporting each role folder made to progress. */
	public void build( TaskManager.Span progress ) {
		if( vault == null ) return;
		if( progress != null ) progress.startRun( STANDARD_SLOTS.length, (byte) 0 );
		for( int i = 0; i < STANDARD_SLOTS.length; i++ ) {
			getFolder( STANDARD_SLOTS[i] );
			if( progress != null ) progress.setProgress( i + 1 );
		}
	}

	/** Makes sure the folder of a role exists. */
	public Knoten build( int slot ) {
		return getFolder( slot );
	}

	/** The node of a role, or null when the vault has none. */
	public Knoten findByKind( int slot ) {
		return vault == null ? null : vault.getResolvedSlot( slot );
	}

	/** The node of a role; a folder is made for it when the vault has none. */
	public Knoten getFolder( int slot ) {
		Knoten k = findByKind( slot );
		return k != null || vault == null ? k : createSlot( slot );
	}

	/** Makes a new folder under the vault's root and sets it as the node of a role. */
	public Knoten createSlot( int slot ) {
		if( vault == null || vault.getRoot() == null ) return null;
		Knoten folder = new Knoten( vault.getRoot(), Placement.Hinten );
		folder.setType( TYPE_FOLDER );
		vault.setSlot( slot, folder );
		return folder;
	}

	// ------------------------------------------------------------ cards

	/** A new card in the folder of a role. */
	public Knoten create( int slot ) {
		Knoten folder = getFolder( slot );
		if( folder == null ) return null;
		Knoten card = new FieldListNode( folder, Placement.Hinten );
		card.setType( TYPE_CARD );
		return card;
	}

	/** A new card in the quick-add folder (slot 14). */
	public Knoten create() {
		return create( 14 );
	}

	/** A new category titled title under parent, stored when its record is committed. */
	public FactoryResult create( Knoten parent, String title ) {
		if( parent == null ) return null;
		Knoten k = new Knoten( parent, Placement.Hinten );
		k.setTitle( title );
		k.setType( TYPE_CATEGORY );
		return new FactoryResult( k );
	}
}
