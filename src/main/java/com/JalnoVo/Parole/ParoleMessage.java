/*
 * Defines the object domain whose root is a SyncVault. A static block fills one builder and builds
 * a single type registry, keyed by number, that every instance hands back from createHydrators
 * instead of using the builder it is given. The lifecycle hooks pass work on to the root:
 * beforeSave calls prepareSave, onEvict calls evict, onReplicate hands replication to the
 * MessageHandler singleton, and closing without a save drops the root's backup and pending lists.
 * Views held in the views list are refreshed and then forgotten after a successful save, while a
 * failed save goes to the root's afterSave. Static helpers resolve a stream, holder or domain to
 * its root SyncVault, and a null at any step yields null.
 */
package com.JalnoVo.Parole;

import java.io.IOException;

import app.data.OperationList;
import app.hydrate.SeekableInput;

/**
 * Object domain of one vault. The type registry is static and shared by every instance, while the
 * listener list and the view list belong to each instance; the five public handler fields stay
 * null until something outside sets them.
 */
public class ParoleMessage extends app.hydrate.ObjectDomain {

	/**
	 * Built once in the static initializer below and returned unchanged by createHydrators, so
	 * every domain of this class maps classes to the same keys.
	 */
	private static core.app.hydrate.TypeRegistry registry;

	static {
		// The builder's settings are typeId, version 9 with minVersion 1, checksums and
		// compression on, and production mode; they take effect together with the registrations
		// when the TypeRegistry is built from this builder at the end of the block.
		core.app.hydrate.RegistryBuilder _b = new core.app.hydrate.RegistryBuilder();
		_b.typeId = 567493;
		_b.version = 9;
		_b.minVersion = 1;
		_b.checksums = true;
		_b.compressed = true;
		_b.mode = core.app.hydrate.BuildMode.PRODUCTION;
		_b.register( DocumentSync.class );
		// Numbered before its class, so that the keys from 1000 on stay as they were.
		_b.register( MessageHandler.MailImport.class, 225 );
		// MessageHandler, checkAlternate and the three account classes after it have no number
		// here; RootKey, AccountStore and StoredAccount are registered a second time near the end,
		// with keys 221 to 223.
		_b.register( MessageHandler.class );
		_b.register( checkAlternate.class );
		_b.register( RootKey.class );
		_b.register( AccountStore.class );
		_b.register( StoredAccount.class );
		// The vault's own stream types that have no number of their own; they take keys from
		// 1000 on, in this order.
		_b.register( AliasBook.class );
		_b.register( ChainNode.class );
		_b.register( CounterEntry.class );
		_b.register( Counters.class );
		_b.register( Credential.class );
		_b.register( Cursor.class );
		_b.register( Device.class );
		_b.register( DeviceKey.class );
		_b.register( DeviceToken.class );
		_b.register( FetchQueue.class );
		_b.register( FieldListNode.class );
		_b.register( Gate.class );
		_b.register( GroupNode.class );
		_b.register( Index.class );
		_b.register( Journal.class );
		_b.register( JournalEntry.class );
		_b.register( KeyAccess.class );
		_b.register( ListMarker.class );
		_b.register( MailConversation.class );
		_b.register( NullToken.class );
		_b.register( Ops.class );
		_b.register( Outbox.class );
		_b.register( OutgoingQueue.class );
		_b.register( Pairing.class );
		_b.register( PasswordToken.class );
		_b.register( PathWatch.class );
		_b.register( PendingOp.class );
		_b.register( PendingStore.class );
		_b.register( PgpPrivateKey.class );
		_b.register( PlainToken.class );
		_b.register( Position.class );
		_b.register( Profile.class );
		_b.register( Reminders.class );
		_b.register( RemoteToken.class );
		_b.register( RevisionInfo.class );
		_b.register( RevisionSet.class );
		_b.register( RootNode.class );
		_b.register( Share.class );
		_b.register( SlotValue.class );
		_b.register( SyncInfo.class );
		_b.register( SyncOptions.class );
		_b.register( TempStore.class );
		_b.register( TokenBinding.class );
		_b.register( TokenGroup.class );
		_b.register( UndoStack.class );
		_b.register( VaultEntry.class );
		_b.register( VaultSettings.class );
		// Ledger also appears in the numbered run, with key 208.
		_b.register( Ledger.class );
		_b.register( ActionHandlers.class );
		// This is the last class without a number before the numbered run; TagContainer itself
		// gets key 189 further down.
		_b.register( TagContainer.TagEntry.class );
		// Root entity.
		_b.register( SyncVault.class, 1 );
		// The numbered run goes from 1 to 224 in strict order, one number per call and none
		// skipped. Moving a class to another number changes the key it is registered under in this
		// registry.
		_b.register( Knoten.class, 2 );
		_b.register( CounterSlot.class, 3 );
		// Nested classes of DocumentSync, MessageHandler, checkAlternate and others take numbers
		// of their own, mixed in with top-level classes, so the number alone says nothing about
		// which class a record is nested in.
		_b.register( DocumentSync.Record4.class, 4 );
		_b.register( DocumentSync.Record5.class, 5 );
		_b.register( DocumentSync.Record6.class, 6 );
		_b.register( CipherData.class, 7 );
		_b.register( ViewState.class, 8 );
		_b.register( TextBlock.class, 9 );
		_b.register( DocumentSync.Record10.class, 10 );
		_b.register( MessageHandler.Record11.class, 11 );
		_b.register( DocumentSync.Record12.class, 12 );
		_b.register( WatchedNode.class, 13 );
		_b.register( ActionRecord.class, 14 );
		_b.register( SequenceKey.class, 15 );
		_b.register( Placement.class, 16 );
		_b.register( LockInfo.class, 17 );
		_b.register( MetaBlock.class, 18 );
		_b.register( checkAlternate.Record19.class, 19 );
		_b.register( checkAlternate.Record20.class, 20 );
		_b.register( checkAlternate.Record21.class, 21 );
		_b.register( TrackOrderSync.class, 22 );
		_b.register( checkAlternate.Record23.class, 23 );
		_b.register( DocumentSync.Record24.class, 24 );
		_b.register( checkAlternate.Record25.class, 25 );
		_b.register( DocumentSync.Record26.class, 26 );
		_b.register( checkAlternate.Record27.class, 27 );
		_b.register( checkAlternate.Record28.class, 28 );
		_b.register( checkAlternate.Record29.class, 29 );
		_b.register( checkAlternate.Record30.class, 30 );
		_b.register( VaultItem.class, 31 );
		_b.register( ChunkBuffer.class, 32 );
		_b.register( WidgetRef.class, 33 );
		_b.register( UndoRecord.class, 34 );
		_b.register( AttributedItem.class, 35 );
		_b.register( HandlerCatalog.class, 36 );
		_b.register( checkAlternate.Record37.class, 37 );
		_b.register( checkAlternate.Record38.class, 38 );
		_b.register( checkAlternate.Record39.class, 39 );
		_b.register( Record40.class, 40 );
		_b.register( LayoutState.class, 41 );
		_b.register( DocumentSync.Record42.class, 42 );
		_b.register( Record43.class, 43 );
		_b.register( HandlerCatalog.Record44.class, 44 );
		_b.register( HandlerCatalog.Record45.class, 45 );
		_b.register( EncryptedPayload.class, 46 );
		_b.register( HandlerCatalog.Record47.class, 47 );
		_b.register( DocumentSync.Record48.class, 48 );
		_b.register( HandlerCatalog.Record49.class, 49 );
		_b.register( RlistNode.class, 50 );
		_b.register( Record51.class, 51 );
		_b.register( MessageHandler.Record52.class, 52 );
		_b.register( checkAlternate.Record53.class, 53 );
		// A class from app.hydrate itself holds key 54 here, next to the domain's own record
		// types.
		_b.register( app.hydrate.AbstractHandler.class, 54 );
		_b.register( checkAlternate.Record55.class, 55 );
		_b.register( checkAlternate.Record56.class, 56 );
		_b.register( checkAlternate.Record57.class, 57 );
		_b.register( checkAlternate.Record58.class, 58 );
		_b.register( checkAlternate.Record59.class, 59 );
		_b.register( Record60.class, 60 );
		_b.register( Record61.class, 61 );
		_b.register( Record62.class, 62 );
		_b.register( MessageHandler.Record63.class, 63 );
		_b.register( MessageHandler.Record64.class, 64 );
		_b.register( MessageHandler.Record65.class, 65 );
		_b.register( MessageHandler.Record66.class, 66 );
		_b.register( MessageHandler.Record67.class, 67 );
		_b.register( MessageHandler.Record68.class, 68 );
		_b.register( MessageHandler.Record69.class, 69 );
		_b.register( MessageHandler.Record70.class, 70 );
		_b.register( MessageHandler.Record71.class, 71 );
		_b.register( MessageHandler.Record72.class, 72 );
		_b.register( MessageHandler.Record73.class, 73 );
		_b.register( MessageHandler.Record74.class, 74 );
		_b.register( Connection.class, 75 );
		_b.register( ReportChannel.class, 76 );
		_b.register( checkAlternate.Record77.class, 77 );
		_b.register( Wrapper.class, 78 );
		_b.register( Dataset.class, 79 );
		_b.register( FieldEdit.class, 80 );
		_b.register( Yield.class, 81 );
		_b.register( MessageHandler.Record82.class, 82 );
		_b.register( checkAlternate.Record83.class, 83 );
		_b.register( MessageHandler.Record84.class, 84 );
		_b.register( ReportChannel.Record85.class, 85 );
		_b.register( EncryptedBlob.class, 86 );
		_b.register( MessageHandler.Record87.class, 87 );
		_b.register( DocumentSync.Record88.class, 88 );
		_b.register( MessageHandler.Record89.class, 89 );
		_b.register( MessageHandler.Record90.class, 90 );
		_b.register( MessageHandler.Record91.class, 91 );
		_b.register( MessageHandler.Record92.class, 92 );
		_b.register( IdentityTable.class, 93 );
		_b.register( IdentityTable.Record94.class, 94 );
		_b.register( IdentityTable.Record95.class, 95 );
		_b.register( IdentityTable.Record96.class, 96 );
		_b.register( ScopeRecord.class, 97 );
		_b.register( ScopeRecord.Record98.class, 98 );
		_b.register( checkAlternate.Record99.class, 99 );
		_b.register( checkAlternate.Record100.class, 100 );
		_b.register( checkAlternate.Record101.class, 101 );
		_b.register( RecordStore.class, 102 );
		_b.register( RecordStore.Record103.class, 103 );
		_b.register( RecordStore.Record104.class, 104 );
		_b.register( MessageHandler.Record105.class, 105 );
		_b.register( checkAlternate.Record106.class, 106 );
		_b.register( checkAlternate.Record107.class, 107 );
		_b.register( MessageHandler.Record108.class, 108 );
		_b.register( checkAlternate.Record109.class, 109 );
		_b.register( MessageHandler.Record110.class, 110 );
		_b.register( DocumentSync.Record111.class, 111 );
		_b.register( DocumentSync.Record112.class, 112 );
		_b.register( MessageHandler.Record113.class, 113 );
		_b.register( MessageHandler.Record114.class, 114 );
		_b.register( checkAlternate.Record115.class, 115 );
		_b.register( SyncVault.Record116.class, 116 );
		_b.register( RecoveryInfo.class, 117 );
		_b.register( MessageHandler.Record118.class, 118 );
		_b.register( checkAlternate.Record119.class, 119 );
		_b.register( checkAlternate.Record120.class, 120 );
		_b.register( RecoveryInfo.Record121.class, 121 );
		_b.register( IdentityTable.Record122.class, 122 );
		_b.register( RecordStore.Record123.class, 123 );
		_b.register( MessageHandler.Record124.class, 124 );
		_b.register( MessageHandler.Record125.class, 125 );
		_b.register( MessageHandler.Record126.class, 126 );
		_b.register( MessageHandler.Record127.class, 127 );
		_b.register( MessageHandler.Record128.class, 128 );
		_b.register( MessageHandler.Record129.class, 129 );
		_b.register( MessageHandler.Record130.class, 130 );
		_b.register( checkAlternate.Record131.class, 131 );
		_b.register( checkAlternate.Record132.class, 132 );
		_b.register( Record62.Record133.class, 133 );
		_b.register( MessageHandler.Record134.class, 134 );
		_b.register( Condition.class, 135 );
		_b.register( checkAlternate.Record136.class, 136 );
		_b.register( Record61.Record137.class, 137 );
		_b.register( Marker2.class, 138 );
		_b.register( checkAlternate.Record139.class, 139 );
		_b.register( checkAlternate.Record140.class, 140 );
		_b.register( checkAlternate.Record141.class, 141 );
		_b.register( AttachmentLink.class, 142 );
		_b.register( Knoten.Attachment.class, 143 );
		_b.register( Version5.class, 144 );
		_b.register( DocumentSync.Record145.class, 145 );
		_b.register( DocumentSync.Record146.class, 146 );
		_b.register( DocumentSync.Record147.class, 147 );
		_b.register( MessageHandler.Record148.class, 148 );
		_b.register( MessageHandler.Record149.class, 149 );
		_b.register( checkAlternate.Record150.class, 150 );
		_b.register( checkAlternate.Record151.class, 151 );
		_b.register( ByteCounter.class, 152 );
		_b.register( Note.class, 153 );
		_b.register( Tag2.class, 154 );
		_b.register( MessageHandler.Record155.class, 155 );
		_b.register( checkAlternate.Record156.class, 156 );
		_b.register( MessageHandler.Record157.class, 157 );
		_b.register( Note.Record158.class, 158 );
		_b.register( Note.Record159.class, 159 );
		_b.register( Tag2.Record160.class, 160 );
		_b.register( MessageHandler.Record161.class, 161 );
		_b.register( MessageHandler.Record162.class, 162 );
		_b.register( MessageHandler.Record163.class, 163 );
		_b.register( MessageHandler.Record164.class, 164 );
		_b.register( MessageHandler.Record165.class, 165 );
		_b.register( MessageHandler.Record166.class, 166 );
		_b.register( MessageHandler.Record167.class, 167 );
		_b.register( MessageHandler.Record168.class, 168 );
		_b.register( checkAlternate.Record169.class, 169 );
		_b.register( Note.Record170.class, 170 );
		_b.register( checkAlternate.Record171.class, 171 );
		_b.register( Ticket3.class, 172 );
		_b.register( Codec2.class, 173 );
		_b.register( checkAlternate.Record174.class, 174 );
		_b.register( checkAlternate.Record175.class, 175 );
		_b.register( checkAlternate.Record176.class, 176 );
		_b.register( Batch.class, 177 );
		_b.register( Batcher.class, 178 );
		_b.register( MessageHandler.Record179.class, 179 );
		_b.register( MessageHandler.Record180.class, 180 );
		_b.register( MessageHandler.Record181.class, 181 );
		_b.register( Segment.class, 182 );
		_b.register( MessageHandler.Record183.class, 183 );
		_b.register( MessageHandler.Record184.class, 184 );
		_b.register( MessageHandler.Record185.class, 185 );
		_b.register( checkAlternate.Record186.class, 186 );
		_b.register( checkAlternate.Record187.class, 187 );
		_b.register( Vendor.class, 188 );
		_b.register( TagContainer.class, 189 );
		_b.register( TagContainer.Record190.class, 190 );
		_b.register( KeyStore.class, 191 );
		_b.register( KeyStore.Record192.class, 192 );
		_b.register( MessageHandler.Record193.class, 193 );
		_b.register( checkAlternate.Record194.class, 194 );
		_b.register( Indexer.class, 195 );
		_b.register( Pipe.class, 196 );
		_b.register( Codec.class, 197 );
		_b.register( checkAlternate.Record198.class, 198 );
		_b.register( DocumentSync.Record199.class, 199 );
		_b.register( checkAlternate.Record200.class, 200 );
		_b.register( checkAlternate.Record201.class, 201 );
		_b.register( checkAlternate.Record202.class, 202 );
		_b.register( checkAlternate.Record203.class, 203 );
		_b.register( MessageHandler.Record204.class, 204 );
		_b.register( MessageHandler.Record205.class, 205 );
		_b.register( MessageHandler.Record206.class, 206 );
		_b.register( ProfileRecord.class, 207 );
		_b.register( Ledger.class, 208 );
		_b.register( Folder.class, 209 );
		_b.register( Lock2.class, 210 );
		_b.register( checkAlternate.Record211.class, 211 );
		_b.register( checkAlternate.Record212.class, 212 );
		_b.register( checkAlternate.Record213.class, 213 );
		_b.register( checkAlternate.Record214.class, 214 );
		// OperationList comes from app.data, imported at the top, and is registered under 215 like
		// the domain's own types.
		_b.register( OperationList.class, 215 );
		_b.register( CustomField.class, 216 );
		_b.register( HintRecord.class, 217 );
		_b.register( MessageHandler.Record218.class, 218 );
		_b.register( checkAlternate.Record219.class, 219 );
		_b.register( checkAlternate.Record220.class, 220 );
		// Second registration of RootKey, this time with an explicit key; AccountStore and
		// StoredAccount follow the same way with 222 and 223.
		_b.register( RootKey.class, 221 );
		_b.register( AccountStore.class, 222 );
		_b.register( StoredAccount.class, 223 );
		_b.register( StoredAccount.Record224.class, 224 );
		// The codec constants of SeekableInput come after the whole numbered run and carry no
		// number; they go into the same builder before the registry is built from it.
		_b.register( SeekableInput.BYTE_CODEC );
		_b.register( SeekableInput.STRING_CODEC );
		_b.register( SeekableInput.INT_CODEC );
		_b.register( SeekableInput.LONG_CODEC );
		_b.register( SeekableInput.BYTES_CODEC );
		// The registry is built only after every register call above has run, so it is made from
		// the complete list and the settings set at the start.
		registry = new core.app.hydrate.TypeRegistry( _b );}

	/**
	 * Views waiting for a refresh after the next successful save. onSaved refreshes them under a
	 * lock on this list and then clears it, so a view must add itself again to be refreshed after
	 * a later save.
	 */
	private app.data.WeakRefList<BaseListView> views = new app.data.WeakRefList<>();

	/** What answers the records booked with this domain (tokens); set on the server's side only. */
	public MessageHandler.RecordBook recordBook;

	/** What answers the mail requests that reach this domain; set on the server's side only. */
	public MessageHandler.MailSource mailSource;

	/** What signs the keys that KeyRequests register with this domain's server; set on the server's side only. */
	public MessageHandler.KeySigner keySigner;

	/** What keeps the names and bound addresses of this domain's vault; set on the server's side only. */
	public MessageHandler.NameKeeper nameKeeper;

	/** What finds the credentials that CredentialQueries name; set on the server's side only. */
	public MessageHandler.CredentialSource credentialSource;

	/** Those who hear the changes of this domain's vault. */
	private final app.lib.events.ListenerList<SyncListener> listeners = new app.lib.events.ListenerList<>();

	/**
	 * Hands the host context to ObjectDomain. The registry does not come from here; it comes from
	 * createHydrators, which ignores its builder argument.
	 */
	public ParoleMessage( core.app.hydrate.HostContext _ctx ) throws IOException {
		super( _ctx );}

	/** Returns <code>true</code> if the entity behind the given stream exists
	 *  and is active. */
	public static boolean isEntityActive( app.hydrate.BaseStream _s ) {
		// entityFromStream yields null for a null stream, for a null domain and for a null root,
		// so each of those cases makes this method return false rather than throw.
		SyncVault _e = entityFromStream( _s );
		// Short-circuit: isActive is only asked of a root that exists.
		return _e != null && _e.isActive();}

	/** Returns the entity in the given holder, or <code>null</code> if not found. */
	public static SyncVault entityFromHolder( app.hydrate.ObjectDomain.Ref< ? > _h ) {
		// A null holder yields null; otherwise the holder's domain is resolved exactly as
		// entityFromMessage does it.
		return _h == null ? null : entityFromMessage( _h.getDomain() );}

	/** Returns the entity rooted in the given domain, or <code>null</code>
	 *  if not found. */
	public static SyncVault entityFromMessage( app.hydrate.ObjectDomain _m ) {
		// The cast expects the root to be a SyncVault, which is what createRoot makes for this
		// class; a domain whose root is of another type makes this throw ClassCastException, while
		// a null root passes through as null.
		return _m == null ? null : ( SyncVault )_m.getRoot();}

	/** Returns the shared type registry; the builder is not used. */
	@Override
	protected core.app.hydrate.TypeRegistry createHydrators( core.app.hydrate.RegistryBuilder _b ) { return registry;}

	/** Creates the root entity of this domain. */
	@Override
	protected app.hydrate.BaseStream createRoot() { return new SyncVault( this );}

	/**
	 * A close without saving drops two lists on the root; with _save true this hook changes
	 * nothing.
	 */
	@Override
	protected void onClosed( boolean _save ) {
		// The root is the SyncVault built by createRoot, so the cast matches what this domain
		// creates.
		SyncVault _e = ( SyncVault )getRoot();
		if ( !_save ) { // Nullify the backup and pending Lists.
			_e.backupList = null;
			_e.pendingList = null;}}

	/**
	 * Each save first runs the root's prepareSave; this hook does nothing else.
	 */
	@Override
	protected void beforeSave() {
		( ( SyncVault )getRoot() ).prepareSave();}

	/** The listeners of this domain's vault. */
	app.lib.events.ListenerList<SyncListener> getListeners() { return listeners;}

	/** Returns the registered views. */
	app.data.WeakRefList<BaseListView> getViews() { return views;}

	/** Hands the replicated updates over to the message handler. */
	@Override
	protected void onReplicate( int _n, app.hydrate.ObjectDomain.ReplicationSession _rs ) {
	 	// The same cast as the other hooks; the root is given to the handler together with the
	 	// count and session.
	 	SyncVault _e = ( SyncVault )getRoot();
		// _n and the replication session reach the MessageHandler singleton unchanged, together
		// with this domain's root.
		MessageHandler.getInstance().dispatchResponse( _e, _n, _rs );}

	/**
	 * The two outcomes do different work. A failed save only calls the root's afterSave, and that
	 * call always receives false here. A successful save only refreshes and clears the views, and
	 * afterSave is not called.
	 */
	@Override
	protected void onSaved( boolean _saved ) {
		if ( !_saved ) {
			( ( SyncVault )getRoot() ).afterSave( _saved );}
		else synchronized( views ) { // Refresh the registered views, then forget them (locked, as screens register on the main thread).
			// Each registered view is refreshed once, in list order, while the lock on views is
			// held.
			for( BaseListView _v: views.iterable ) {
				_v.refresh();}
			// Emptying the list here means each registration leads to at most one refresh: a view
			// added before a successful save is refreshed by that save and then dropped.
			views.clear();}}

	/** Returns the entity rooted in the supplied stream, or <code>null</code>
	 *  if not found. */
	public static SyncVault entityFromStream( app.hydrate.BaseStream _s ) {
		// This only looks up the root entity of the stream's domain; a null
		// stream yields null.
		return _s == null ? null : entityFromMessage( _s.getDomain() );}

	/** Forwards the cached stream to the entity root. */
	@Override
	protected void onEvict( app.hydrate.CachedStream _c ) {
		( ( SyncVault )getRoot() ).evict( _c );}
	/**
	 * Attaching a stream with a context needs no work in this domain, so the body is empty.
	 */
	@Override
	protected void onAttach( app.hydrate.BaseStream _s, app.hydrate.Context3 _c ) {}}
