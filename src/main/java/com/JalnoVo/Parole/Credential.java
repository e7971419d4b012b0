/*
 * Keeps one credential node in a synced object domain: its encrypted key store and key record,
 * sealed password, address, label and notes values, and its tags, custom fields, secret entries,
 * shares and hint record. A credential is either the owner, meaning the one the vault's operations
 * point to, or a shared one that carries a shared label, and many methods branch on that. The
 * constructors build the key store and record and derive object UUIDs from the storage key, and
 * ensureKeys lazily adds the two wrappers. Setters mark the node modified or notify listeners,
 * CredentialCollector gathers credentials from a node tree breadth-first, and the synchronizer
 * callback reloads fields on refresh.
 */
package com.JalnoVo.Parole;

import com.JalnoVo.Parole.crypto.CipherHalf;
import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import core.app.hydrate.Permission;
import app.hydrate.StringCodecs;
import com.JalnoVo.Parole.SyncVault.SyncState;
import app.hydrate.Timestamp;
import app.hydrate.TypedList;
import app.hydrate.WrappedList;
import core.app.hydrate.annotations.Link;
import core.app.hydrate.annotations.Mode;
import core.app.hydrate.annotations.Modes;
import app.hydrate.Persist;
import core.app.hydrate.annotations.Tracked;
import app.hydrate.Persist.Transient;
import util.core.ArrayUtil;
import util.core.FileNames;
import util.core.StringUtils;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.UUID;

/**
 * Persisted credential node; the Mode annotations on the fields below pick which persistence modes
 * each value takes part in, and CredentialRef is its linked reference type.
 */
@Link( Credential.CredentialRef.class )
@Persist( level= Persist.Level.Values, uses= 2 )

public class Credential extends FieldListNode {

	/**
	 * Primary wrapper, created by ensureKeys with a UUID from the key store's storage key, derived
	 * id 2; a non-empty ref here is what makes ensureKeys return early.
	 */
	@Tracked
	ObjectDomain.Ref<Wrapper> wrapperA;
	/**
	 * Fallback wrapper, created beside wrapperA with derived id 3.
	 */
	@Tracked
	ObjectDomain.Ref<Wrapper> wrapperB;

	/**
	 * Node this credential hangs under; onLoaded marks the node modified when this ref is missing
	 * after load.
	 */
	@Modes({ @Mode, @Mode( 3 ) })
	ObjectDomain.Ref<Knoten> parent;
	/**
	 * Depth or sharing level; any value above zero counts as hasLevel, and setSharedFlag writes
	 * only 1 or 0.
	 */
	byte level;

	/**
	 * Sealed reference read by resolveRemoteUuid to fill uuid when it is nil.
	 */
	@Mode( 4 )
	StringCodecs<Credential.CredentialRef> remoteRef;

	@Tracked
	UUID uuid;
	
	/**
	 * Latest access request date; with accessMode it decides isPending.
	 */
	@Modes({ @Mode, @Mode( 3 ) })
	Timestamp requestedAccess;

	@Modes({ @Mode, @Mode( 3 ) })
	ObjectDomain.Ref<Credential> linked;

	@Modes({ @Mode, @Mode( 3 ) })
	TypedList<String> tagList;

	/**
	 * Cached read-only view over tagList, rebuilt after load because it is not persisted.
	 */
	@Transient
	private Collection<String> tagView;

	/**
	 * Password text sealed with the key record; updatePasswordRecord replaces the whole codec
	 * rather than editing it.
	 */
	@Mode( 4 )
	StringCodecs<String> passwordRecord;

	@Mode( 3 )
	@Tracked
	WrappedList<CustomField> customFields;
	
	@Mode( 3 )
	@Tracked
	ObjectDomain.Ref<HintRecord> hintRecord;
	
	@Mode( 3 )
	@Tracked
	WrappedList<PgpPrivateKey> secretEntries; 

	@Mode( 3 )
	@Tracked
	ObjectDomain.Ref<AccountStore> extras;

	@Mode
	StringCodecs<String> userAddress;

	/**
	 * Access grant date; the verifying constructor starts it at ZERO, and setAccessMode never
	 * writes null or zero back.
	 */
	@Mode( 4 )
	Timestamp accessMode;
	
	@Modes({ @Mode, @Mode( 2 ), @Mode( 4 ) })
	ObjectDomain.Ref<EncryptedPayload> keyStore;

	@Mode( 4 )
	byte[] signature;
	@Mode( 4 )
	byte[] cipherText;
	@Mode( 4 )
	byte[] nonce;
	byte flags;

	@Modes({ @Mode, @Mode( 2 ), @Mode( 4 ) })
	ObjectDomain.Ref<EncryptedBlob> keyRef;

	/**
	 * A non-empty value marks this as a shared credential; the public constructor seals it with
	 * the new key record and pins it.
	 */
	@Modes({ @Mode, @Mode( 3 ), @Mode( 4 ) })
	StringCodecs<String> sharedLabel;

	/**
	 * Only has effect together with a shared label, see isFlaggedShared and setFlagged.
	 */
	@Modes({ @Mode, @Mode( 3 ), @Mode( 4 ) })
	boolean flagged;

	/** 2 once the credential holds verified keys. */
	byte mode;

	@Mode( 3 )
	StringCodecs<String> notes;

	/** The lists that this credential shares with other accounts. */
	@Mode( 3 )
	WrappedList<Share> shares;

	//---------------------------------------------------------------------------
	
	@Override
	protected boolean canAttach( References refs ) {
		
		if( isOwner() ) {
			return false;
		}
		else {
			return super.canAttach( refs );
		}
	}

	@Override
	public boolean isEditable() {
					
		if( isOwner() )
			return true;
		else
			return hasSharedLabel();
	}

	@Override
	public boolean isRemovable() {
					
		return !isOwner();
	}

	@Override
	public void onLoaded() {

		super.onLoaded();
		if( BaseStream.isMissing( parent ) )
			this.markModified();
	}
	
	/**
	 * Only the owner may change its address. A null or invalid address clears the value unless it
	 * is already empty; an equal address, for example setting the same text twice, returns before
	 * notifyChanged, so listeners fire only on a real change.
	 */
	public void setUserAddress( Address address ) {
		
		if( !isOwner() )
			return;
		
		if( address == null || !address.isValid() ) {
			if( StringCodecs.isEmpty( userAddress ) )
				return;
			userAddress = null;
		}
		else {
			String oldAddress = StringCodecs.valueOf( userAddress );
			String newAddress = address.toString();
			
			if( StringUtils.equal( oldAddress, newAddress ) )
				return;		// no change
		
			// Sealed with the vault's root key, which is null when no vault is reachable.
			userAddress= new StringCodecs<String>( getRootKey(), newAddress, true ); 
		}
		notifyChanged();
	}
	
	public Address getUserAddress() {
		
		return new Address( StringCodecs.valueOf( userAddress ) );
	}

	/**
	 * Fills the home and alternate references from vault slots 32 and 33, but only where they are
	 * empty, so existing references are kept.
	 */
	void applyRootFlags() {
		
		SyncVault p = this.getVault();
		if( p == null )
			return;

		if( ObjectDomain.isEmptyRef( this.getHomeRef() ) )
			this.setHomeRef( p.getSlotRef( 32 ) );

		if( ObjectDomain.isEmptyRef( this.getAlternateRef() ) )
			this.setAlternateRef( p.getSlotRef( 33 ) );
	}
	
	/**
	 * Finds the vault for the domain and returns the credential its operations reference; null
	 * when the domain has no vault.
	 */
	public static Credential findOwner( ObjectDomain t ) {

		SyncVault p = ParoleMessage.entityFromMessage( t );
	
		return p == null ? null : ObjectDomain.resolve( p.operations.getCredentialRef() );
	}

	protected Credential( Context3 s ) {

		super( s );
	}

	public Knoten getParent() {

		return ObjectDomain.resolve( parent );
	}

	/** Sets the node that holds this credential's info; it is read back as its parent. */
	public void setInfoRef( Knoten info ) {
		parent = ObjectDomain.refOf( info );
		touch();
	}

	public ObjectDomain.Ref<Knoten> getParentSource() {

		return parent;
	}
	public byte getLevel() {
		
		return level;
	}
	
	public Credential getLinked() {
		
		return ObjectDomain.resolve( linked );
	}
	public boolean hasSharedLabel() {

		return !StringCodecs.isEmpty( sharedLabel );
	}
	public boolean hasSession( String domain ) {

		if( this.getVault() == null )
			return false;

		return this.getVault().getProfile().find( this, domain, false ) != null;
	}

	/**
	 * Returns early when both the level and the parent are unchanged; otherwise both are written
	 * before a single onParentChanged call.
	 */
	void setParentAndLevel( ObjectDomain.Ref<Knoten> priParent, byte levelNumber ) {

		if( level == levelNumber && ObjectDomain.sameRef( priParent, parent ) )
			return;

		level = levelNumber;
		parent = priParent;
		this.onParentChanged();
	}
	
	/**
	 * Null or zero timestamps, and ones that match the stored value, are ignored so the node is
	 * not marked modified for nothing.
	 */
	void setAccessMode( Timestamp t ) {
		
		if( Timestamp.isNullOrZero( t ) )
			return;
		
		if( t.matches( accessMode ) )
			return;
		
		accessMode = t;
		this.markModified();
	}

	/**
	 * Accepts only a date later than the stored one, for example a new date older than the current
	 * request is dropped, and nothing happens without a vault. The store itself is done by
	 * checkAlternate.Apply, not by assigning requestedAccess here.
	 */
	public void setRequestedAccess( Timestamp usage ) {

		if( Timestamp.isNullOrZero( usage ) )
			return;
		
		if( !Timestamp.isNullOrZero( requestedAccess ) && !usage.isAfter( requestedAccess ) )
			return;	// existing date is newer
		
		if( this.getVault() == null ) 
			return;
		
		(new checkAlternate.Apply( this, usage ) ).run();
	}
	
	/**
	 * For the owner, creates the account store on first use and marks the node modified; other
	 * credentials always get null.
	 */
	public AccountStore getExtras() {

		if( !isOwner() )
			return null;
		
		AccountStore s = ObjectDomain.resolve( extras );
		if( s != null )
			return s;

		s = new AccountStore( getDomain() );
		extras = ObjectDomain.refOf( s );
		this.markModified();
		return s;
	}

	/**
	 * Same owner rule as getExtras but never creates the store, so null also means none exists
	 * yet.
	 */
	WrappedList<StoredAccount> getExtrasEntries() {

		if( !isOwner() )
			return null;
		
		AccountStore s = ObjectDomain.resolve( extras );
		
		return s != null ? s.entries() : null;
	}

	/**
	 * Skips the update, and thus onParentChanged, when the reference already points at h.
	 */
	public void setParent( Knoten h ) {

		if( ObjectDomain.refersTo( h, parent ) )
			return;

		parent = ObjectDomain.refOf( h );
		this.onParentChanged();
	}
	
	public Credential getOwner() {
		
		return findOwner( getDomain() );
	}
	
	/**
	 * Order matters: an unchanged target returns first, then a credential without a shared label
	 * or without a vault is left as is; only after both checks are the field, the profile link and
	 * the modified flag all updated together.
	 */
	public void setLinked( Credential priLinked ) {

		if( ObjectDomain.refersTo( priLinked, linked ) )
			return;

		if( !this.hasSharedLabel() )
			return;
		
		SyncVault p = this.getVault();
		if( p == null )
			return;
		
		linked = ObjectDomain.refOf( priLinked );
		p.getProfile().link( this, priLinked );
		this.markModified();
	}
	
	/**
	 * Clears the key held by the resolved key store; an empty reference is a no-op.
	 */
	void releaseKeyStore() {

		if( ObjectDomain.isEmptyRef( keyStore ) )
			return;
		
		ObjectDomain.resolve( keyStore ).clearKey();
	}
	
	/**
	 * Hands the credential to the vault's operation queue; without a vault nothing is queued.
	 */
	public void detachFromSession() {

		SyncVault session = getVault();
		if( session != null )
			session.opQueue.accept( this );
	}

	public boolean isFlaggedShared() {

		return this.hasSharedLabel() && this.flagged;
	}
	
	public boolean isUnflaggedShared() {

		return this.hasSharedLabel() && !this.flagged;
	}

	/**
	 * Identity comparison with the credential the vault names, looked up again on every call, so
	 * each owner-gated method pays that lookup.
	 */
	public boolean isOwner() {

		return this.getOwner() == this;
	}
	public boolean hasLevel() {

		return this.level > 0;
	}
	public boolean hasLinked() {

		return !ObjectDomain.isEmptyRef( linked );
	}
	/**
	 * Restores a credential from stored key material. The store key, signature and ciphertext must
	 * be non-null, while the nonce may be null. The key store must be assigned before ensureKeys,
	 * which reads it, and the signature is recomputed over the ciphertext with the store key, so
	 * any mismatch throws before mode, flags and the derived ids are set.
	 */
	Credential( Knoten c, CipherHalf storeKey, byte[] priSignature, byte[] priCipherText, byte[] priNonce, byte priFlags ) {

		super( c );

		if( storeKey == null )
			throw new NullPointerException();
		if( priSignature == null )
			throw new NullPointerException();
		if( priCipherText == null )
			throw new NullPointerException();
			
		accessMode = Timestamp.ZERO;

		ObjectDomain y = getDomain();

		BaseStream g = new EncryptedPayload( getDomain(), storeKey );
		// Derived id 1 names the key store; id 0 below names the credential itself.
		y.setUuid( g.getKey(), storeKey.deriveId( 1 ) );
		
		keyStore = g.ref();
		signature = priSignature;
		cipherText = priCipherText;
		nonce = priNonce;
		
		byte[] signTest = storeKey.sign( cipherText );

		if( !ArrayUtil.equal( signature, signTest ) ) {
			throw new IllegalArgumentException( "invalid signature" );
		}
		flags = priFlags;
		mode = 2;
	
		ensureKeys();
		
		y.setUuid( getKey(), storeKey.deriveId( 0 ) );
		// Binds the node's values to the key record, which ensureKeys has just made available.
		getKeyBinding().setKey( getKeyRecord() );
		
		notes = new StringCodecs<String>( getKeyRecord(), null );
	}

	/**
	 * Idempotent: once wrapperA is set, or for shared credentials, it does nothing, so shared
	 * credentials never get wrappers. Ids 2, 3 and 4 come from the key store's storage key, and an
	 * existing key record, as set by the public constructor, is kept.
	 */
	public void ensureKeys() {
			
		if( !ObjectDomain.isEmptyRef( wrapperA ) )
			return;		// already initialized
		
		if( this.hasSharedLabel() )
			return;

		EncryptedPayload priKeys = getKeyStore();
		ObjectDomain y = getDomain();
		
		CipherHalf storageKey = priKeys.keyFor( true );
		BaseStream w1 = new Wrapper( this, true );
		BaseStream w2 = new Wrapper( this, false );
		y.setUuid( w1.getKey(), storageKey.deriveId( 2 ) );
		y.setUuid( w2.getKey(), storageKey.deriveId( 3 ) );
		
		wrapperA = w1.ref();
		wrapperB = w2.ref();

		if( ObjectDomain.isEmptyRef( keyRef ) ) {
			BaseStream g1 = new EncryptedBlob( priKeys );
			y.setUuid( g1.getKey(), storageKey.deriveId( 4 ) );
			keyRef = g1.ref();
		}
		
		this.markModified();
	}

	/**
	 * Returns false without a vault or for shared credentials. A published operations object
	 * decides through register; otherwise keys are ensured and the credential is set only when its
	 * key store is usable.
	 */
	boolean registerWithVault() {

		SyncVault p = this.getVault();
		if( p == null )
			return false;

		if( this.hasSharedLabel() )
			return false;

		if( p.operations.isPublished() )
			return p.operations.register( this );

		ensureKeys();
		if( !getKeyStore().isUsable( true ) )
			return false;

		p.operations.setCredential( this );
		return true;
	}

	public EncryptedPayload getKeyStore() {

		return ObjectDomain.resolve( keyStore );
	}
	
	ObjectDomain.Ref<EncryptedPayload> getKeyStoreSource() {

		return keyStore;
	}
	/**
	 * These getters call ensureKeys first, so reading them can create the wrappers and key record
	 * and mark the node modified.
	 */
	public EncryptedBlob getKeyRecord() {
		
		ensureKeys();
		return ObjectDomain.resolve( keyRef );
	}
	public ObjectDomain.Ref<EncryptedBlob> getKeyRecordSource() {
		
		ensureKeys();
		return keyRef;
	}
	public Wrapper getWrapper() {
		
		ensureKeys();
		return ObjectDomain.resolve( wrapperA );
	}
	public Wrapper getFallbackWrapper() {
		
		ensureKeys();
		return ObjectDomain.resolve( wrapperB );
	}
	
	/**
	 * Seals the credential's values with token from now on, when the vault's main token changed.
	 */
	void bind( app.hydrate.Token token ) {
		boolean changed= false;
		if( passwordRecord != null && passwordRecord.accepts( token ) ) changed= true;
		if( userAddress != null && userAddress.accepts( token ) ) changed= true;
		if( sharedLabel != null && sharedLabel.accepts( token ) ) changed= true;
		if( notes != null && notes.accepts( token ) ) changed= true;
		if( changed ) touch();
	}

	/** Asked for access that was not granted yet. */
	boolean isPending() {
		return ! Timestamp.isNullOrZero( requestedAccess ) && Timestamp.isNullOrZero( accessMode );
	}

	@Mode( 3 )
	ObjectDomain.Ref<Ledger> ledger;

	/** The credential's ledger of digests, made on first use. */
	public Ledger getLedger() {
		Ledger l= ObjectDomain.resolve( ledger );
		if( l == null ) {
			l= new Ledger( getDomain() );
			ledger= ObjectDomain.refOf( l );
			touch();
		}
		return l;
	}

	Timestamp getAccessMode() {

		return accessMode;
	}
	
	WrappedList<CustomField> getCustomFieldsSource() {
		
		return this.customFields;
	}
	public String getSharedLabel() {

		return StringCodecs.isEmpty( sharedLabel ) ? null : sharedLabel.get();
	}
	
	/**
	 * The hint record is visible only for flagged shared credentials.
	 */
	public HintRecord getHintRecord() {
		
		return this.isFlaggedShared() ? ObjectDomain.resolve( hintRecord ) : null;  
	}
	
	public String getPasswordRecord() {

		return StringCodecs.valueOf( passwordRecord );
	}

	StringCodecs<String> getPasswordRecordSource() {

		return passwordRecord;
	}

	/**
	 * Owner only; returns true only when the record changed. Null clears to an empty sealed record
	 * unless it is already empty, while non-null text needs a usable key record and must differ
	 * from the current value.
	 */
	public boolean updatePasswordRecord( String text ) {

		if( !isOwner() )
			return false;

		if( text == null ) {
			StringCodecs<String> current = passwordRecord;
			if( current == null || current.isEmpty() )
				return false;

			passwordRecord = new StringCodecs<String>( getKeyRecord(), null );
		}
		else {
			if( !getKeyRecord().isUsable( true ) )
				return false;

			if( StringUtils.equal( text, getPasswordRecord() ) )
				return false;

			passwordRecord = new StringCodecs<String>( getKeyRecord(), text, true );
		}
		super.setModified( true );
		return true;
	}
	
	/**
	 * The owner uses the vault's address. A shared credential parses its label and gives null if
	 * it is invalid. Otherwise a valid address stored in the password record wins, else one is
	 * built from the vault domain and the record, or the formatted id. A non-empty title is then
	 * attached unless it already holds the normalized form: title "Alice" with "alice@x" gives
	 * "alice", which lacks "alice@x", so the address is wrapped.
	 */
	public Address resolveAddress() {

		if( this.isOwner() ) {
			return getVault().operations.getAddress();
		}
		
		Address address = null;

		if( this.hasSharedLabel() ) {
			
			String s = this.getSharedLabel();
			
			if( StringUtils.isEmpty( s ) )
				return null;
			
			address = new Address( s );
			if( !address.isValid() )
				return null;
		}
		
		if( address == null ) {
		
			String recordedPw = this.getPasswordRecord();
			
			Address embedded = new Address( recordedPw );
			if( embedded.isValid() )
				return embedded;
		
			if( recordedPw == null )
				recordedPw = FileNames.format( getId(), false );
	
			SyncVault w = ParoleMessage.entityFromStream( this );
			String s = w == null ? null : w.operations.getDomain();
			
			address = new Address( s, recordedPw, null );
		}
		
		String user = this.getTitle();
		if( StringUtils.isEmpty( user ) )
			return address;
		
		if( address.getNormalized() == null || !user.toLowerCase().contains( address.getNormalized() ) )
			address = new Address( address, user );
		
		return address;
	}
	
	/**
	 * Flagged shared credentials read their hint record; the owner reads the secret entry for the
	 * vault address; any other credential gets null.
	 */
	public String getPasswordText() {

		if( this.isFlaggedShared() ) {		
			HintRecord r = this.getHintRecord();
			return r != null ? r.text() : null;
		}
		if( this.isOwner() ) {
		
			Address address = getVaultAddress();
			return this.getSecretText( address );
		}
		return null;
	}	
	
	
	public String getSecretText( Address user ) {
		
		PgpPrivateKey q = findSecretEntry( user );
		
		return q == null ? null : q.value();
	}	
	
	/**
	 * Marks modified only when an entry was actually removed.
	 */
	public void removeKey( ObjectDomain.Ref<PgpPrivateKey> key ) {
		PgpPrivateKey entry = ObjectDomain.resolve( key );
		if( secretEntries != null && entry != null && secretEntries.remove( entry ) )
			markModified();
	}

	/**
	 * Created lazily, which also marks the node modified.
	 */
	public WrappedList<Share> getShares() {
		if( shares == null ) {
			shares = new WrappedList<Share>();
			markModified();
		}
		return shares;
	}

	public WrappedList<PgpPrivateKey> getSecretEntriesSource() {
	
		return this.secretEntries;
	}
	
	/**
	 * Breadth-first walk from root: pending nodes are taken from the front of the list, visited
	 * nodes are never queued again, and credentials are deduplicated. Each collect call resets
	 * these lists.
	 */
	public static class CredentialCollector {
		
		public final Knoten root;
		private WrappedList<Credential> credentials;

		private WrappedList<Knoten> pendingParents;
		private WrappedList<Knoten> visited;
		
		public CredentialCollector( Knoten rootFolder ) {
			
			this.root = rootFolder;
		}
		private void addCredential( Credential entry ) {
			
			if( entry == null )
				return;
			
			if( credentials.contains( entry ) )
				return;
			
			credentials.add( entry );
		}
		private void addPending( Knoten parent ) {

			if( parent == null )
				return;
			if( pendingParents.contains( parent ) )
				return;
			if( visited.contains( parent ) )
				return;
			
			pendingParents.add( parent );
		}
		public WrappedList<Credential> collect() {
			
			credentials = new WrappedList<Credential>();
			
			if( root == null )
				return credentials;

			pendingParents = new WrappedList<Knoten>();
			visited = new WrappedList<Knoten>();

			addPending( root );
			
			while( pendingParents.size() > 0 ) {
				
				Knoten parent = pendingParents.remove( 0 );
				visited.add( parent );
				
				visitNode( parent );
			}
			return credentials;
		}
		private void visitNode( Knoten parent ) {
			
			if( parent == null )
				return;
			
			if( parent instanceof Credential )
				addCredential( (Credential)parent );

			// Conversations contribute the main and alternate entries of their channels and are
			// not descended into.
			if( parent instanceof MailConversation ) {
			
				MailConversation mailList = (MailConversation)parent;
				Iterator<ReportChannel> it = mailList.getMessageList().iterator();
				
				while( it.hasNext() ) {
					
					ReportChannel folder = it.next();

					addCredential( folder.getMainEntry() );
					addCredential( folder.getAltEntry() );
				}
				
				return;
			}
			
			Iterator<Knoten> it2 = parent.getChildren().iterator();
			
			while( it2.hasNext() ) {
				
				Knoten child = it2.next();
				
				addPending( child );
			}
		}
	}	
	/**
	 * A non-nil uuid is returned as is. Otherwise it is taken from remoteRef after findHost is
	 * called for the vault, stored, and the node is marked modified; a missing or nil reference
	 * leaves uuid unchanged.
	 */
	UUID resolveRemoteUuid() {

		if( !FileNames.isNil( uuid ) )
			return uuid;
		
		if( StringCodecs.isEmpty( remoteRef ) )
			return uuid;
		
		MessageHandler.getInstance().findHost( getVault() );
		
		Credential.CredentialRef ref = remoteRef.get();
		
		if( ref == null || FileNames.isNil( ref.remoteUuid ) )
			return uuid;

		uuid = ref.remoteUuid;
		this.markModified();
		
		return uuid;
	}
	
	private Address getVaultAddress() {

		SyncVault s = getVault();
		
		return s == null ? null : s.operations.getAddress();
	}
	private RootKey getRootKey() {

		SyncVault s = getVault();
		
		return s == null ? null : s.operations.getRootKey();
	}
	/**
	 * Creates tagList when absent so the cached view wraps the same list that addTag later fills.
	 */
	public Collection<String> getTags() {

		if( tagView != null )
			return tagView;
		
		if( tagList == null )
			tagList = new TypedList<String>();

		tagView = Collections.unmodifiableCollection( tagList );
		return tagView;
	}	
	/**
	 * Besides searching, this removes null entries and later duplicates of a name, stepping n back
	 * so the shifted entry is checked; for example, names a, b, a lose the third entry. The match
	 * is therefore always the first entry with that name.
	 */
	private CustomField findCustomField( String key ) {

		if( customFields == null )
			return null;

		ArrayList<String> names = new ArrayList<String>();
		CustomField match = null;
		
		for( int n=0; n<customFields.size(); n++ ) {
			
			CustomField a = customFields.get( n );
			boolean discard = false;
			
			if( a == null )
				discard = true;
			else {
				
				String s = a.name();

				if( names.contains( s ) )		// remove entries whose name is already present
					discard = true;
				else
					names.add( s );
					
				if( match == null ) {
					
					if( key != null && StringUtils.equal( key, s ) )
						match = a;
				}
			}
			if( discard ) {
				
				customFields.tryRemoveAt( n );
				this.markModified();
				n--;
			}
		}
		
		return match;
	}
	/**
	 * Read access needs the vault's permission with allow(false); it returns the first field with
	 * the key and leaves duplicates in place.
	 */
	public String findCustomFieldValue( String key ) {

		if( key == null )
			return null;

		if( customFields == null )
			return null;
		
		SyncVault w = ParoleMessage.entityFromStream( this );
		Permission access = w == null ? null : w.recryptAll();

		if( access == null || !access.allow( false ) ) 
			return null;
		
		Iterator<CustomField> it = customFields.iterator();
		
		while( it.hasNext() ) {
			
			CustomField field = it.next();
			if( field == null )
				continue;
			
			if( StringUtils.equal( field.name(), key ) )
					return field.value();
		}
		return null;
	}	
	/**
	 * Owner only, and the user address must be valid; entries match when their name equals the
	 * normalized address.
	 */
	public PgpPrivateKey findSecretEntry( Address user ) {
		
		if( secretEntries == null )
			return null;

		if( user == null || !user.isValid() )
			return null;
		
		if( !isOwner() )
			return null;
		
		String address = user.getNormalized();

		Iterator<PgpPrivateKey> it = secretEntries.iterator();
		
		while( it.hasNext() ) {
			
			PgpPrivateKey a = it.next();
			String s = a == null ? null : a.name();

			if( StringUtils.equal( address, s ) )
				return a;
		}

		return null;
	}	
	
	/**
	 * Copies only into another domain: it reuses an existing object with the same id, or asks the
	 * target vault to look one up, returning null on any exception or when the object is not a
	 * Credential. Children are copied into it with metaOnly and recursive both true.
	 */
	@Override
	public Knoten copyTo( Knoten target, boolean metaOnly, boolean recursive ) {

		if( target == null )
			return null;

		ObjectDomain t = target.getDomain();
		if( t == null || t == getDomain() )
			return null;
		
		BaseStream r = t.findByUuid( getId() );
		Credential y;
		
		if( r == null ) {

			SyncVault p = ParoleMessage.entityFromMessage( t );
			if( p == null )
				return null;

			try {
				y = p.operations.lookupCredential( getId(), getDomain() );
			}
			catch( Exception e ) {
				return null;
			}
		}
		else if( !( r instanceof Credential ) )
			return null;
		else
			y = (Credential)r;
			
		if( recursive ) {
			Iterator<Knoten> it = getChildren().iterator();
			while( it.hasNext() ) {
				Knoten child = it.next();
				child.copyTo( y, true, true );
			}
		}
		return y;
	}
	
	/**
	 * Shared follow-up for parent and level changes: invalidates the index, notifies, then runs
	 * the checkAlternate save.
	 */
	private void onParentChanged() {

		this.invalidateIndex();
		this.notifyChanged();
		
		(new checkAlternate.Save( this )).run();
	}	

	/**
	 * Creates a fresh shared credential: a new storage key, a key store and a key record, with the
	 * label and notes sealed by that record. The label is pinned and the display name taken from
	 * the parsed address.
	 */
	public Credential( Knoten c, String userAddress, boolean _flagged ) throws NoSuchAlgorithmException {

		super( c );

		CipherHalf storageKey = CipherHalf.create( 1 );
		EncryptedPayload priKeys = new EncryptedPayload( getDomain(), storageKey, true );
		EncryptedBlob record = new EncryptedBlob( priKeys );	

		keyStore = priKeys.ref();
		keyRef = record.ref();
		
		sharedLabel = new StringCodecs<String>( record, userAddress );
		
		getKeyBinding().setKey( record );
		setName( new Address( userAddress ).getName() );

		mode = 2;
		
		hasSession( userAddress );
		
		notes = new StringCodecs<String>( record, null );
		
		sharedLabel.pin( true );
		this.flagged = _flagged;
	}	

	/**
	 * Derived id 5 of the key store's storage key.
	 */
	UUID getRemoteKeyId() {
		
		return getKeyStore().keyFor( true ).deriveId( 5 );
	}	
	/**
	 * Only shared credentials build a request, and it uses the owner's key record with the default
	 * policy.
	 */
	MessageHandler.KeyRequest buildKeyRequest() {
		
		if( !hasSharedLabel() )
			return null;
		
		EncryptedBlob key = this.getOwner().getKeyRecord();
		
		return new MessageHandler.KeyRequest( key, KeyPolicy.defaultPolicy() );
	}
	void setPasswordRecord( StringCodecs<String> r ) {

		passwordRecord = r;
		this.markModified();
	}
	void addTag( String tag ) {

		if( tagList == null )
			tagList = new TypedList<String>();

		tagList.add( tag );
		this.markModified();
	}	
	void removeTag( String tag ) {

		if( tagList == null )
			return;

		if( tagList.remove( tag ) )
			this.markModified();
	}
	/**
	 * New fields go to the front, so with duplicate names findCustomField keeps this newer one.
	 */
	void addCustomFieldSource( ObjectDomain.Ref<CustomField> field ) {

		if( ObjectDomain.isEmptyRef( field ) )
			return;
		
		if( customFields == null )
			customFields = new WrappedList<CustomField>();

		customFields.insertWrapper( 0, field );
		this.markModified();
	}
	
	/**
	 * Forwards the state to the key store when it resolves; null state or no store does nothing.
	 */
	void applySyncState( SyncState state ) {

		if( state == null )
			return;
		
		EncryptedPayload priKeys = ObjectDomain.resolve( keyStore );
		
		if( priKeys != null ) {
			priKeys.applySyncState( state );
		}
	}
	/**
	 * Owner only; returns false for an empty reference, and the list is created on demand.
	 */
	boolean addSecretEntrySource( ObjectDomain.Ref<PgpPrivateKey> entry ) {

		if( ObjectDomain.isEmptyRef( entry ) )
			return false;
		
		if( !isOwner() )
			return false;
		
		if( secretEntries == null )
			secretEntries = new WrappedList<PgpPrivateKey>();

		secretEntries.addWrapper( entry );
		this.markModified();
		
		return true;
	}	
	
	/**
	 * Non-owners are placed in a conversation: the top node is reused when the vault's current
	 * node has a conversation as home, otherwise a new one titled with vault text 23 is created
	 * and bound; either way this credential is added to it.
	 */
	@Override
	public MailConversation getContainer() {

		if( isOwner() )
			return null;
		SyncVault w = this.getVault();
		
		if( w == null )
			return null;
		
		Knoten parent = w.getCurrent();
		if( parent == null )
			return null;

		boolean knownAsSeparate = ((Knoten)ObjectDomain.resolve( parent.getHomeRef() )) instanceof MailConversation;
		
		MailConversation folder = null;
		
		if( knownAsSeparate ) {
			
			Knoten top = parent.getTop();
			folder = top instanceof MailConversation ? (MailConversation)top : null;
		}
		
		if( folder == null ) {
			
			folder = new MailConversation( parent );
			folder.setTitle( w.getText( 23 ) );
			folder.updateBinding( true );
		}

		folder.addKey( this );
		
		return folder;
	}

	@Override
	protected Synchronizer createSynchronizer() {

		// Refresh toggles the key binding's loaded flag off and on to force a reload, except for a
		// shared credential loaded for the first time, which also applies the vault's sync state
		// to its key store. applyState never accepts a state.
		return new NodeSynchronizer( this, new NodeSynchronizer.Callback() {

			@Override
			public void onRefresh() {

				if( Credential.this.isOwner() ) {
					Credential.this.getKeyBinding().setLoaded( false );
					Credential.this.getKeyBinding().setLoaded( true );
					Credential.this.reloadFields();
				}
				else {
					if( !Credential.this.hasSharedLabel() )
						return;

					if( !Credential.this.getKeyBinding().isLoaded() ) {
						Credential.this.getKeyBinding().setLoaded( true );
						Credential.this.reloadFields();
						SyncState state = Credential.this.getVault().getSyncState( false );
						if( state != null )
							((EncryptedPayload)ObjectDomain.resolve( Credential.this.keyStore )).applySyncState( state );
					}
					else {
						Credential.this.getKeyBinding().setLoaded( false );
						Credential.this.getKeyBinding().setLoaded( true );
						Credential.this.reloadFields();
					}
				}
			}

			@Override
			public SyncState getSyncState() {

				return Credential.this.getKeyBinding().getSyncState();
			}

			@Override
			public TypedList<FieldEdit> getFields() {

				return Credential.this.loadFieldList();
			}

			@Override
			public boolean applyState( SyncState state ) {

				return false;
			}
		});
	}

	/**
	 * An unchanged level skips onParentChanged.
	 */
	public void setLevel( byte value ) {

		if( level == value )
			return;

		level = value;
		
		onParentChanged();
	}
	
	/**
	 * Returns false without a shared label; otherwise returns the requested value whether or not
	 * it changed, so the result does not signal a change. Clearing the locked state applies only
	 * when mode is 2.
	 */
	public boolean setFlagged( boolean val ) {

		if( !hasSharedLabel() )
			return false;

		if( flagged == val )
			return val;
		
		flagged = val;

		this.notifyChanged();
		if( mode == 2 ) {
			
			setState( STATE_LOCKED, false );
			this.refreshState();
		}
		return val;
	}
	/**
	 * Only for flagged shared credentials. Empty text needs an existing record usable under the
	 * policy and then runs Update with null; otherwise the record is created on demand and Update
	 * runs only after record.set succeeds.
	 */
	boolean setHintRecord( StringCodecs<String> encryptedText, byte policy ) {

		if( !isFlaggedShared() )
			return false;
		
		HintRecord record = ObjectDomain.resolve( hintRecord );
		
		if( StringCodecs.isEmpty( encryptedText ) ) {
			
			if( record == null )
				return false;
			
			if( !record.canUse( policy ) )
				return false;
			
			(new checkAlternate.Update( this, null, policy )).run();
			return true;
		}
		if( record == null ) {
			
			record = new HintRecord( getDomain() );			
			hintRecord = ObjectDomain.refOf( record );
			this.markModified();
		}
		if( !record.set( encryptedText, policy ) )
			return false;

		(new checkAlternate.Update( this, encryptedText, policy )).run();

		return true;
	}
	
	/**
	 * Seals the username with the vault keys, which must be usable, and stores it through
	 * setHintRecord with policy 30.
	 */
	public boolean requestShare( String username ) {

		if( !this.isFlaggedShared() )
			return false;
		if( this.getHintRecord() == null && username == null )
			return false;
		
		SyncVault w = ParoleMessage.entityFromStream( this );
		if( w == null )
			return false;

		EncryptedBlob keys = w.getKeys();
		if( !keys.isUsable( true ) )
			return false;

		StringCodecs<String> c = new StringCodecs<String>( keys, username, true );
		
		return this.setHintRecord( c, (byte)30 );
	}
	/**
	 * Maps the flag onto level 1 or 0; a level of 3 with b true counts as already set and is left
	 * alone.
	 */
	public void setSharedFlag( boolean b ) {

		if( b == this.hasLevel() )
			return;
		
		this.setLevel( (byte)( b ? 1 : 0 ) );
	}
	/**
	 * Whether the option node of a slot (the white, black and grey lists and the verified
	 * identities: slots 25, 26, 27, 38) lists this identity.
	 */
	public boolean hasSetting( int slot ) {
		SyncVault v = this.getVault();
		Knoten option = v == null ? null : v.getSlot( slot );
		// False when there is no vault or the slot has no option node.
		return option != null && option.getLinks().contains( this );
	}

	/** Lists this identity in an option node; false when there is no live one. */
	public boolean tryAddOption( Knoten option ) {
		if( option == null || !option.isLive() ) return false;
		option.add( this );
		return true;
	}

	public void removeOption( Knoten option ) {
		if( option != null ) option.removeItem( this );
	}

	/**
	 * Exact mode compares the text; otherwise the key must parse as a valid address, and each tag
	 * is tested with Address.matches.
	 */
	public boolean hasTag( String key, boolean exact ) {
		
		if( StringUtils.isEmpty( key ) )
			return false;
		
		if( tagList == null )
			return false;

		if( exact ) {
			
			Iterator<String> it = tagList.iterator();
			
			while( it.hasNext() ) {
				
				String tag = it.next();
				
				if( StringUtils.equal( tag, key ) )
					return true;
			}
		}
		else {
			Address subject = new Address( key );
			
			if( !subject.isValid() )
				return false;

			Iterator<String> it = tagList.iterator();

			while( it.hasNext() ) {
				
				String tag = it.next();
				
				if( subject.matches( tag ) )
					return true;
			}
		}
		return false;
	}	
	/**
	 * Writing needs allow(true), unlike the read in findCustomFieldValue. A null value clears an
	 * existing field but returns false when there is none. New fields go to the front and are
	 * queued on the vault, while changes to existing ones are left to the field itself.
	 */
	public boolean setCustomField(String key, String value) {

		if (key == null)
			return false;

		SyncVault w = ParoleMessage.entityFromStream( this );
		Permission access = w == null ? null : w.recryptAll();

		if (access == null || !access.allow(true))
			return false;

		CustomField existing = this.findCustomField(key);

		if (value == null) {

			if (existing == null)
				return false;

			existing.setValue(value);
		} else {
			if (existing != null)
				existing.setValue(value);
			else {
				if (customFields == null)
					customFields = new WrappedList<CustomField>();

				CustomField field = new CustomField(getDomain(), key, value);
				customFields.add(0, field);
				this.markModified();
				w.opQueue.accept(field);
			}
		}
		return true;
	}

	/**
	 * Persisted reference carrying the remote UUID that resolveRemoteUuid copies into uuid.
	 */
	public static class CredentialRef {
		@Modes({ @Mode( 1 ), @Mode( 2 ), @Mode( 4 ) })
		public UUID remoteUuid;

		protected CredentialRef( Context3 s ) {}
	}
}// end of Credential
