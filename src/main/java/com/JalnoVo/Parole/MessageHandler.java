package com.JalnoVo.Parole;

import app.hydrate.AbstractHandler;
import app.hydrate.BaseStream;
import app.hydrate.ByteTransform;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.CipherException;
import app.hydrate.SeekableSource;
import app.hydrate.StringCodecs;
import app.hydrate.Token;
import app.hydrate.Timestamp;
import app.index.Indexed;
import app.lib.net.Endpoints;
import com.JalnoVo.Parole.crypto.SeedCipher;
import util.core.FileNames;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.UUID;

/**
 * The messages that a vault exchanges with its server and its peers, and the one engine that
 * queues them: post keeps a message for a vault's next exchange, send hands it to a running
 * replication at once, and the replies come back through dispatchResponse.
 */
public class MessageHandler {

	/** What pays for publishing a vault: a ticket number or the text of a token. */
	public static class Ticket {
		public final int code;
		public final String text;

		public Ticket( int code ) {
			this.code= code;
			this.text= null;
		}

		public Ticket( String text ) {
			this.code= 0;
			this.text= text;
		}

		public boolean isEmpty() {
			return code <= 0 && ( text == null || text.isEmpty() );
		}
	}

	private static final MessageHandler instance= new MessageHandler();

	/** Decides whether a channel's report reaches a conversation. */
	public interface ReportFilter {
		boolean accept( ReportChannel channel, MailConversation target );
	}

	/** Delivers a report unless the channel or the conversation is gone. */
	public static ReportFilter reportFilter= new ReportFilter() {
		@Override
		public boolean accept( ReportChannel channel, MailConversation target ) {
			return channel != null && target != null;
		}
	};

	private final IdentityHashMap<ObjectDomain, List<AbstractHandler>> outbox= new IdentityHashMap<>();
	private final List<Object> published= new ArrayList<>();

	public static MessageHandler getInstance() {
		return instance;
	}

	/** Keeps message for the next exchange of domain's vault. */
	public synchronized void post( ObjectDomain domain, AbstractHandler message ) {
		if( domain == null || message == null ) return;
		List<AbstractHandler> list= outbox.get( domain );
		if( list == null ) outbox.put( domain, list= new ArrayList<>() );
		list.add( message );
	}

	/** The messages kept for domain, handed over once. */
	public synchronized List<AbstractHandler> takePosted( ObjectDomain domain ) {
		List<AbstractHandler> list= outbox.remove( domain );
		return list == null ? new ArrayList<AbstractHandler>() : list;
	}

	/** Sends message within a running replication. */
	public void send( ObjectDomain.ReplicationSession session, AbstractHandler message ) {
		if( session != null && message != null ) session.write( message );
	}

	/** Marks a stream (or a reference to one) to be shared with the vault's peers. */
	public synchronized void publish( Object stream ) {
		if( stream != null && ! published.contains( stream ) ) published.add( stream );
	}

	public synchronized boolean isPublished( Object stream ) {
		return published.contains( stream );
	}

	/** Sends what was posted for the vault (at most count messages) with a replication under way. */
	public void dispatchResponse( SyncVault vault, int count, ObjectDomain.ReplicationSession session ) {
		if( vault == null || session == null ) return;
		List<AbstractHandler> list= takePosted( vault.getDomain() );
		int n= 0;
		for( AbstractHandler m: list ) {
			if( count > 0 && n >= count ) {
				post( vault.getDomain(), m );
				continue;
			}
			session.write( m );
			n++;
		}
	}

	/** A list that joins the vault is shared with the peers. */
	public void onAttach( VaultItem item ) {
		publish( item );
	}

	public boolean canRun( RoomAttach attach ) {
		return attach != null && ! ObjectDomain.isEmptyRef( attach.itemRef );
	}

	/**
	 * The import options kept under the vault's local token, for the startup task to carry: they
	 * are a stream of the vault, so that they reach the server with the put (its streams).
	 */
	public StringCodecs<TextPayload> openTransfer( SyncVault vault, TextPayload options, boolean allowMissing ) {
		if( options == null ) {
			if( allowMissing ) return null;
			options= new TextPayload( "", false );
		}
		TextPayload payload= new TextPayload( vault.getDomain(), options.text, options.localCheck );
		payload.code= options.code;
		return new StringCodecs<TextPayload>( vault.getLocalToken(), payload );
	}

	/** The plan that makes the first note the startup task carries the active one; null without notes. */
	public DocumentSync.ActiveItemTask createPlan( DocumentSync.StartupTask task ) {
		if( task == null || task.notes == null || task.notes.size() < 1 ) return null;
		DocumentSync.ActiveItemTask plan= new DocumentSync.ActiveItemTask( (Context3)null );
		plan.activeRef= ObjectDomain.refOf( task.notes.get( 0 ) );
		return plan;
	}

	/** A new report of channel for target goes to the peers with the next exchange. */
	public void notifyReport( MailConversation target, ReportChannel channel, ReportChannel.Report report ) {
		if( target == null || channel == null ) return;
		post( target.getDomain(), new ChannelPush( null, target, false ) );
	}

	/** The server entry that the vault's current list names, or null. */
	public Endpoints.Entry findHost( SyncVault vault ) {
		VaultItem list= vault == null ? null : vault.getCurrentList();
		return list == null ? null : Endpoints.lookup( list.getServerName() );
	}

	/** The vault that serves the session under way in this process. */
	public static class Session {
		private static SyncVault serving;

		public static synchronized void open( SyncVault vault ) {
			serving= vault;
		}

		public static synchronized SyncVault current() {
			return serving;
		}
	}

	// ------- Message types -------

	/**
	 * A token keyed by a text (an import or transfer password), with the flag whether the text is
	 * checked locally first; or the import options of a put that a ticket number pays for.
	 */
	public static class TextPayload extends Token {
		public String  text;
		public boolean  localCheck;
		/** The ticket number that pays for the put, as Ticket's (the app's offer); 0 for none. */
		public int  code;

		public TextPayload( String text, boolean localCheck ) {
			this( (ObjectDomain)null, text, localCheck );
		}

		protected TextPayload( int code ) {
			this( (ObjectDomain)null, null, false );
			this.code= code;
		}

		TextPayload( ObjectDomain domain, String text, boolean localCheck ) {
			super( domain, false );
			this.text= text;
			this.localCheck= localCheck;
		}

		protected TextPayload( Context3 $ ) {
			super( $, false );
		}

		@Override
		public boolean isUsable( boolean forDecryption ) {
			return text != null && ! text.isEmpty();
		}

		/**
		 * Arrived with a put at a server (that books records): its text is the account token that
		 * pays for it, or its ticket number is (as the ticket's line of a publish: "#" and the number).
		 */
		@Override
		protected void onAttached() {
			RecordBook book= getDomain() instanceof ParoleMessage ? ( (ParoleMessage)getDomain() ).recordBook : null;
			if( book == null ) return;
			ProfileRecord use= new ProfileRecord();
			use.type= 3;
			use.status= 3;
			if( code > 0 ) use.name= "#" + code;
			else use.code= text;
			book.book( use );
		}

		@Override
		public SeekableSource wrap( SeekableSource source, boolean forward ) {
			if( ! isUsable( ! forward ) ) throw new CipherException( "no text" );
			return new SeedCipher( text.getBytes( StandardCharsets.UTF_8 ) ).wrap( source, forward );
		}
	}

	/** Names the vault that sends the batch that follows. */
	public static class SenderHeader extends AbstractHandler {
		public UUID  sender;

		public SenderHeader( ObjectDomain store ) {
			SyncVault vault= ParoleMessage.entityFromMessage( store );
			sender= vault == null ? null : vault.getId();
		}

		protected SenderHeader( Context3 $ ) {
			super( $ );
		}
	}

	/** Asks for a credential by id or by name. */
	public static class CredentialQuery extends AbstractHandler {
		public UUID  id;
		public String  name;
		public boolean  create;
		public boolean  local= true;
		public boolean  remote= true;
		public byte  mode;

		public CredentialQuery( byte mode ) {
			this.mode= mode;
		}

		public CredentialQuery( UUID id, boolean create ) {
			this.id= id;
			this.create= create;
		}

		public CredentialQuery( UUID id, boolean create, boolean local, boolean remote ) {
			this( id, create );
			this.local= local;
			this.remote= remote;
		}

		public CredentialQuery( String name, boolean create ) {
			this.name= name;
			this.create= create;
		}

		public CredentialQuery( String name, UUID id ) {
			this.name= name;
			this.id= id;
		}

		protected CredentialQuery( Context3 $ ) {
			super( $ );
		}

		@Override
		public void onEvent( ObjectDomain.ReplicationSession event ) {
			if( event.isReadOnly() || ! ( event.getDomain() instanceof ParoleMessage ) || name == null && FileNames.isNil( id ) ) return;
			ParoleMessage domain= (ParoleMessage)event.getDomain();
			if( domain.credentialSource != null ) event.write( new CredentialReply( domain.credentialSource.find( domain, this ) ) );
		}
	}

	/** The credentials that a server knows, for CredentialQuery. */
	public interface CredentialSource {
		/** The credential of domain that the query names, by its id or by an address of it; null for none (the reply says so). */
		Credential find( ParoleMessage domain, CredentialQuery query );
	}

	/** The credential that a CredentialQuery found; without one, the query named none that the server knows. */
	public static class CredentialReply extends AbstractHandler implements Indexed {
		public ObjectDomain.Ref<Credential>  credentialRef;

		public CredentialReply( Credential credential ) {
			credentialRef= ObjectDomain.refOf( credential );
		}

		protected CredentialReply( Context3 $ ) {
			super( $ );
		}
	}

	/** Sends a public key with a nonce and its signature, to register the key with the server. */
	public static class KeyRequest extends AbstractHandler {
		public byte[]  publicKey;
		public byte[]  nonce;
		public byte[]  signature;
		public byte  mode;

		public KeyRequest( byte[] publicKey, byte[] nonce, byte[] signature, byte mode ) {
			this.publicKey= publicKey;
			this.nonce= nonce;
			this.signature= signature;
			this.mode= mode;
		}

		public ObjectDomain.Ref<EncryptedBlob>  keyRef;

		/** Asks for the key of a shared credential's key record. */
		public KeyRequest( EncryptedBlob key, KeyPolicy policy ) {
			this.keyRef= ObjectDomain.refOf( key );
			this.mode= policy == null ? 0 : policy.mode;
		}

		protected KeyRequest( Context3 $ ) {
			super( $ );
		}

		@Override
		public void onEvent( ObjectDomain.ReplicationSession event ) {
			if( event.isReadOnly() || ! ( event.getDomain() instanceof ParoleMessage ) ) return;
			KeySigner signer= ( (ParoleMessage)event.getDomain() ).keySigner;
			KeyReply reply= signer == null ? null : signer.sign( this );
			if( reply != null ) event.write( reply );
		}
	}

	/** The server's key, which signs the public keys registered with it (KeyRequest). */
	public interface KeySigner {
		/** The server's public key and its signature over the request's key; null when the request proves no key. */
		KeyReply sign( KeyRequest request );
	}

	/** The server's public key and its signature over the key that was sent. */
	public static class KeyReply extends AbstractHandler implements Indexed {
		public byte[]  keyData;
		public byte[]  signature;

		public KeyReply( byte[] keyData, byte[] signature ) {
			this.keyData= keyData;
			this.signature= signature;
		}

		protected KeyReply( Context3 $ ) {
			super( $ );
		}
	}

	/** Asks which level of a service an address has for a subject; the reply carries the level. */
	public static class ServiceQuery extends AbstractHandler {
		public String  address;
		public String  subject;
		public byte  mode;
		public byte  level;

		public ServiceQuery( String address, String subject, byte mode ) {
			this.address= address;
			this.subject= subject;
			this.mode= mode;
		}

		protected ServiceQuery( Context3 $ ) {
			super( $ );
		}
	}

	/** Asks the server for the next part of what it holds for this vault. */
	public static class ExplodeRequest extends AbstractHandler {
		public byte[]  token;
		public UUID  target;

		public ExplodeRequest() {}

		public ExplodeRequest( byte[] token ) {
			this.token= token;
		}

		protected ExplodeRequest( Context3 $ ) {
			super( $ );
		}
	}

	/** One part from the server: a target to unpack, a continuation token, and whether more follows. */
	public static class ExplodeReply extends AbstractHandler {
		public UUID  target;
		public byte[]  token;
		public StringCodecs<String>  payload;
		public boolean  more;

		protected ExplodeReply( Context3 $ ) {
			super( $ );
		}
	}

	/** Looks up a name, or sets the vault's sealed name; the reply carries the value. */
	public static class NameQuery extends AbstractHandler implements Indexed {
		public String  query;
		public StringCodecs<String>  value;
		public byte  mode;

		public NameQuery( String query ) {
			this.query= query;
		}

		public NameQuery( StringCodecs<String> value ) {
			this( value, (byte)1 );
		}

		public NameQuery( StringCodecs<String> value, byte mode ) {
			this.value= value;
			this.mode= mode;
		}

		protected NameQuery( Context3 $ ) {
			super( $ );
		}

		@Override
		public void onEvent( ObjectDomain.ReplicationSession event ) {
			if( event.isReadOnly() || ! ( event.getDomain() instanceof ParoleMessage ) ) return;
			NameKeeper keeper= ( (ParoleMessage)event.getDomain() ).nameKeeper;
			if( keeper != null && keeper.answer( this ) ) event.write( this );
		}
	}

	/** What a server keeps of a vault's names: its stored names (NameQuery) and the addresses bound to it (RegisterRequest). */
	public interface NameKeeper {
		/** Keeps or fills in the value of the query; false when there is nothing to answer. */
		boolean answer( NameQuery query );

		/** Sets the status of the request (1 = done), and for a token the name it binds; false when there is nothing to answer. */
		boolean answer( RegisterRequest request );
	}

	/**
	 * Registers the vault under a name with the server; the reply carries the status (1 = done).
	 * An address is bound by its request (enabled), then by the token the server mailed to it
	 * (enabled, force: the reply's name is the address), and unbound without enabled.
	 */
	public static class RegisterRequest extends AbstractHandler implements Indexed {
		public UUID  vault;
		public String  name;
		public boolean  enabled;
		public boolean  force;
		public byte  status;

		public RegisterRequest( SyncVault vault, String name, boolean enabled, boolean force ) {
			this.vault= vault == null ? null : vault.getId();
			this.name= name;
			this.enabled= enabled;
			this.force= force;
		}

		protected RegisterRequest( Context3 $ ) {
			super( $ );
		}

		@Override
		public void onEvent( ObjectDomain.ReplicationSession event ) {
			if( event.isReadOnly() || ! ( event.getDomain() instanceof ParoleMessage ) ) return;
			NameKeeper keeper= ( (ParoleMessage)event.getDomain() ).nameKeeper;
			if( keeper != null && keeper.answer( this ) ) event.write( this );
		}

		public boolean isValid() {
			return vault != null && name != null && ! name.isEmpty();
		}
	}

	/** Describes a record that a peer or the server offers: its id, name, kind, owner time and uses. */
	public static class SessionInfo extends AbstractHandler {
		public UUID  id;
		public String  name;
		public byte  type;
		public Timestamp  policy;
		public int  level;
		/** Without a name: the names the server offers instead of the one asked for. */
		public transient String[]  tags;

		public SessionInfo( UUID id, String name, byte type, Timestamp policy, int level ) {
			this.id= id;
			this.name= name;
			this.type= type;
			this.policy= policy;
			this.level= level;
		}

		protected SessionInfo( Context3 $ ) {
			super( $ );
		}
	}

	/**
	 * A record booked with the list's server, such as a purchase (its data in name, its signature
	 * in address); the server's reply carries the status (1 or 2: booked).
	 */
	public static class ProfileRecord extends AbstractHandler implements Indexed {
		public String  name;
		public String  address;
		public String  phone;
		public String  code;
		public String  email;
		public int  type;
		public int  status;
		/** The note the record is linked to; null for none. */
		public UUID  noteId;

		public ProfileRecord() {
		}

		protected ProfileRecord( Context3 $ ) {
			super( $ );
		}

		@Override
		public void onEvent( ObjectDomain.ReplicationSession event ) {
			if( event.isReadOnly() || ! ( event.getDomain() instanceof ParoleMessage ) ) return;
			RecordBook book= ( (ParoleMessage)event.getDomain() ).recordBook;
			if( book != null && book.book( this ) ) event.write( this );
		}
	}

	/** The records that a server books, for ProfileRecord. */
	public interface RecordBook {
		/** Fills in the server's answer to the record; false when it has none. */
		boolean book( ProfileRecord record );
	}

	/** A note that the server sent. */
	public static class NoteReply extends AbstractHandler {
		public ObjectDomain.Ref<Note>  noteRef;

		protected NoteReply( Context3 $ ) {
			super( $ );
		}

		public Note getNote() {
			return ObjectDomain.resolve( noteRef );
		}
	}

	/** Attaches a list to the shared room of the vault. */
	public static class RoomAttach extends AbstractHandler {
		public ObjectDomain.Ref<VaultItem>  itemRef;

		public RoomAttach( VaultItem item ) {
			itemRef= ObjectDomain.refOf( item );
		}

		protected RoomAttach( Context3 $ ) {
			super( $ );
		}
	}

	/** Pushes a credential to the peers; full pushes send its records too. */
	public static class RecordPush extends AbstractHandler {
		public ObjectDomain.Ref<Credential>  credentialRef;
		public boolean  full;

		public RecordPush( Credential credential, boolean full ) {
			credentialRef= ObjectDomain.refOf( credential );
			this.full= full;
		}

		protected RecordPush( Context3 $ ) {
			super( $ );
		}
	}

	/** Asks the peers to open a record by id. */
	public static class RecordOpen extends AbstractHandler {
		public UUID  id;
		public boolean  create;

		public RecordOpen( UUID id, boolean create ) {
			this.id= id;
			this.create= create;
		}

		protected RecordOpen( Context3 $ ) {
			super( $ );
		}
	}

	/** Names a stored record by its key. */
	public static class RecordRef extends AbstractHandler {
		public int  key;

		public RecordRef( int key ) {
			this.key= key;
		}

		protected RecordRef( Context3 $ ) {
			super( $ );
		}
	}

	/** Tells the peers to drop a record. */
	public static class RecordDrop extends AbstractHandler {
		public StringCodecs<RecordRef>  record;

		public RecordDrop( StringCodecs<RecordRef> record ) {
			this.record= record;
		}

		protected RecordDrop( Context3 $ ) {
			super( $ );
		}
	}

	/** Pushes a report channel to the peers. */
	public static class ChannelPush extends AbstractHandler {
		public ObjectDomain.Ref<BaseStream>  channelRef;
		public ObjectDomain.Ref<BaseStream>  targetRef;
		public boolean  remove;

		public ChannelPush( BaseStream channel, BaseStream target, boolean remove ) {
			channelRef= ObjectDomain.refOf( channel );
			targetRef= ObjectDomain.refOf( target );
			this.remove= remove;
		}

		protected ChannelPush( Context3 $ ) {
			super( $ );
		}
	}

	/** Pushes a stream to the peer (counters, waiting items). */
	public static class StreamPush extends AbstractHandler {
		public ObjectDomain.Ref<BaseStream>  streamRef;

		public StreamPush( BaseStream stream ) {
			streamRef= ObjectDomain.refOf( stream );
		}

		protected StreamPush( Context3 $ ) {
			super( $ );
		}
	}

	/** Asks the peer for the current state of a stream (counters). */
	public static class StreamRequest extends AbstractHandler {
		public ObjectDomain.Ref<BaseStream>  streamRef;

		public StreamRequest( BaseStream stream ) {
			streamRef= ObjectDomain.refOf( stream );
		}

		protected StreamRequest( Context3 $ ) {
			super( $ );
		}
	}

	/**
	 * Asks the vault's server for a mail that went through it, by the id of its page; the server
	 * answers with the same message, the mail's addresses, subject, text and HTML filled in, or not at
	 * all when it has no such mail. Registered under its own number, so no other key moves.
	 */
	public static class MailImport extends AbstractHandler implements Indexed {
		public String  id;
		public String  from;
		public String  to;
		public String  subject;
		public String  text;
		/** The mail's HTML body, when it has one. */
		public String  html;

		public MailImport( String id ) {
			this.id= id;
		}

		protected MailImport( Context3 $ ) {
			super( $ );
		}

		@Override
		public void onEvent( ObjectDomain.ReplicationSession event ) {
			if( event.isReadOnly() || ! ( event.getDomain() instanceof ParoleMessage ) ) return;
			MailSource source= ( (ParoleMessage)event.getDomain() ).mailSource;
			if( source != null && source.find( this ) ) event.write( this );
		}
	}

	/** The mails that a server keeps, for MailImport. */
	public interface MailSource {
		/** Fills in the mail that request names; false when there is none. */
		boolean find( MailImport request );
	}

	/** Queues messages for one server exchange of at most maxBytes. */
	public static class TransferQueue {
		private final ObjectDomain store;
		private final ByteTransform transport;
		private final int maxBytes;
		private final ArrayList<AbstractHandler> items= new ArrayList<>();

		public TransferQueue( ObjectDomain store, ByteTransform transport, int maxBytes, Object unused, boolean unused2 ) {
			this.store= store;
			this.transport= transport;
			this.maxBytes= maxBytes;
		}

		public void add( AbstractHandler message ) {
			if( message != null ) items.add( message );
		}

		/** Pushes a stream to the server. */
		public void add( BaseStream stream ) {
			if( stream != null ) items.add( new StreamPush( stream ) );
		}

		public void add( List<? extends BaseStream> streams ) {
			if( streams != null ) for( BaseStream m: streams ) add( m );
		}

		/** Asks the server for the state of a stream. */
		public void request( BaseStream stream ) {
			if( stream != null ) items.add( new StreamRequest( stream ) );
		}

		public void request( List<? extends BaseStream> streams ) {
			if( streams != null ) for( BaseStream m: streams ) request( m );
		}

		public boolean isEmpty() {
			return items.isEmpty();
		}

		/** Sends the queued messages in exchanges of at most maxBytes; false when one failed. */
		public boolean run() {
			if( items.isEmpty() ) return true;
			if( transport == null ) return false;
			try {
				ObjectDomain.ReplicationBuilder builder= new ObjectDomain.ReplicationBuilder( store, transport );
				for( AbstractHandler m: items ) {
					builder.add( m );
					if( builder.getSize() >= maxBytes ) builder.commit();
				}
				builder.commitPending();
				items.clear();
				return true;
			} catch( RuntimeException e ) {
				return false;
			}
		}
	}

	public static class Record11 extends BaseStream {
		protected Record11( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record52 extends BaseStream {
		protected Record52( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record63 extends BaseStream {
		protected Record63( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record64 extends BaseStream {
		protected Record64( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record65 extends BaseStream {
		protected Record65( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record66 extends BaseStream {
		protected Record66( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record67 extends BaseStream {
		protected Record67( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record68 extends BaseStream {
		protected Record68( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record69 extends BaseStream {
		protected Record69( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record70 extends BaseStream {
		protected Record70( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record71 extends BaseStream {
		protected Record71( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record72 extends BaseStream {
		protected Record72( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record73 extends BaseStream {
		protected Record73( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record74 extends BaseStream {
		protected Record74( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record82 extends BaseStream {
		protected Record82( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record84 extends BaseStream {
		protected Record84( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record87 extends BaseStream {
		protected Record87( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record89 extends BaseStream {
		protected Record89( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record90 extends BaseStream {
		protected Record90( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record91 extends BaseStream {
		protected Record91( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record92 extends BaseStream {
		protected Record92( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record105 extends BaseStream {
		protected Record105( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record108 extends BaseStream {
		protected Record108( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record110 extends BaseStream {
		protected Record110( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record113 extends BaseStream {
		protected Record113( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record114 extends BaseStream {
		protected Record114( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record118 extends BaseStream {
		protected Record118( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record124 extends BaseStream {
		protected Record124( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record125 extends BaseStream {
		protected Record125( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record126 extends BaseStream {
		protected Record126( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record127 extends BaseStream {
		protected Record127( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record128 extends BaseStream {
		protected Record128( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record129 extends BaseStream {
		protected Record129( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record130 extends BaseStream {
		protected Record130( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record134 extends BaseStream {
		protected Record134( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record148 extends BaseStream {
		protected Record148( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record149 extends BaseStream {
		protected Record149( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record155 extends BaseStream {
		protected Record155( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record157 extends BaseStream {
		protected Record157( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record161 extends BaseStream {
		protected Record161( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record162 extends BaseStream {
		protected Record162( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record163 extends BaseStream {
		protected Record163( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record164 extends BaseStream {
		protected Record164( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record165 extends BaseStream {
		protected Record165( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record166 extends BaseStream {
		protected Record166( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record167 extends BaseStream {
		protected Record167( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record168 extends BaseStream {
		protected Record168( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record179 extends BaseStream {
		protected Record179( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record180 extends BaseStream {
		protected Record180( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record181 extends BaseStream {
		protected Record181( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record183 extends BaseStream {
		protected Record183( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record184 extends BaseStream {
		protected Record184( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record185 extends BaseStream {
		protected Record185( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record193 extends BaseStream {
		protected Record193( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record204 extends BaseStream {
		protected Record204( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record205 extends BaseStream {
		protected Record205( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record206 extends BaseStream {
		protected Record206( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record218 extends BaseStream {
		protected Record218( Context3 $ ) {
			super( $, true );
		}
	}
}
