package com.JalnoVo.Parole;

import app.hydrate.ObjectDomain;
import app.hydrate.StringCodecs;
import app.hydrate.Timestamp;
import util.core.StringUtils;

/**
 * Works for one list of a vault: tells where its notes stand and hands notes over to the list's
 * server with the vault's next sync.
 */
public class TokenCreator {

	private final VaultItem  list;

	public TokenCreator( VaultItem list ) {
		this.list= list;
	}

	/** The note belongs to this list and the list is its vault's current one. */
	public boolean checkFolder( Note note ) {
		if( ! checkParent( note ) ) return false;
		SyncVault vault= ParoleMessage.entityFromStream( list );
		return vault != null && vault.getCurrentList() == list;
	}

	/** The note belongs to this list. */
	public boolean checkParent( Note note ) {
		return list != null && note != null && note.belongsTo( list );
	}

	/**
	 * Books the record with this list's server, linked to the note (none when null); the server's
	 * reply, or null when the list has no vault or server.
	 */
	public MessageHandler.ProfileRecord createToken( MessageHandler.ProfileRecord record, Note anchor ) {
		SyncVault vault= ParoleMessage.entityFromStream( list );
		if( vault == null || record == null ) return null;
		record.noteId= anchor == null ? null : anchor.getUuid();
		return vault.operations.bookRecord( record );
	}

	/** Queues the notes of this list for its server; false when none was queued. */
	public boolean send( Note[] notes ) {
		if( list == null || notes == null ) return false;
		boolean sent= false;
		for( Note note: notes ) {
			if( ! checkParent( note ) ) continue;
			MessageHandler.getInstance().publish( note );
			sent= true;
		}
		return sent;
	}

	/** What a token record asks of the server: a new token, the end of one, the use of one. */
	static final int TOKEN_CREATE= 1;
	static final int TOKEN_INVALIDATE= 2;
	static final int TOKEN_USE= 3;

	/**
	 * Books a new token of the type with this list's server, valid until validity for count uses;
	 * the token is kept in the vault's records. The token's text, or null when the server gave none.
	 */
	public String createToken( Timestamp validity, int count, byte type ) {
		return book( type, validity, count, 0, null );
	}

	/** A replication token: it brings a copy of the vault to another device. */
	public String createRepl( Timestamp validity, int count, byte mode ) {
		return book( (byte) 1, validity, count, mode, null );
	}

	/** A mail token: it lets another identity write to this vault's mailbox. */
	public String createMail( Timestamp validity, int count, byte mode ) {
		return book( (byte) 2, validity, count, mode, null );
	}

	/** An account token: it grants the actions in flags on the account. */
	public String createKonto( Timestamp validity, int count, byte mode, Note konto, int flags ) {
		return book( (byte) 3, validity, count, mode | ( flags << 8 ), konto );
	}

	/** Ends the token with the server and drops it from the vault's records; its name, or null on failure. */
	public String invalidate( byte type, String name ) {
		SyncVault vault= ParoleMessage.entityFromStream( list );
		if( vault == null || StringUtils.isEmpty( name ) ) return null;
		MessageHandler.ProfileRecord record= new MessageHandler.ProfileRecord();
		record.type= type;
		record.status= TOKEN_INVALIDATE;
		record.code= name;
		MessageHandler.ProfileRecord reply= vault.operations.bookRecord( record );
		if( reply == null ) return null;
		vault.getRecordStore().removeNamed( type, name );
		return name;
	}

	/**
	 * Uses a token someone handed over (a mail token) to open a session with its owner; suggestion is
	 * the name wished for. The session the server granted, or null.
	 */
	public MessageHandler.SessionInfo create( String token, String suggestion ) {
		SyncVault vault= ParoleMessage.entityFromStream( list );
		if( vault == null || StringUtils.isEmpty( token ) ) return null;
		MessageHandler.ProfileRecord record= new MessageHandler.ProfileRecord();
		record.type= 2;
		record.status= TOKEN_USE;
		record.code= token;
		record.name= suggestion;
		MessageHandler.ProfileRecord reply= vault.operations.bookRecord( record );
		if( reply == null ) return null;
		MessageHandler.SessionInfo session= new MessageHandler.SessionInfo( reply.noteId, reply.name, (byte) reply.type, Timestamp.MAX, reply.status );
		// Without a name the server lists other names to choose from, one a line.
		if( reply.name == null && ! StringUtils.isEmpty( reply.address ) ) session.tags= reply.address.split( "\n" );
		return session;
	}

	/**
	 * Uses an account token on this list: the server binds the account to the list (activate:
	 * the account is charged from now on; local: it stays with this device). The account's note of
	 * the list, or null when the server did not take the token.
	 */
	public Note useToken( String token, boolean activate, boolean local ) {
		SyncVault vault= ParoleMessage.entityFromStream( list );
		if( vault == null || StringUtils.isEmpty( token ) ) return null;
		MessageHandler.ProfileRecord record= new MessageHandler.ProfileRecord();
		record.type= 3;
		record.status= TOKEN_USE;
		record.code= token;
		record.name= ( activate ? "activate" : "" ) + ( local ? " local" : "" );
		MessageHandler.ProfileRecord reply= vault.operations.bookRecord( record );
		if( reply == null ) return null;
		return vault.findNote( list );
	}

	/** Fetches the notes of the accounts anew from the list's server: a sync of its vault. */
	public void refresh() throws VersionException, SyncAbortedException, java.io.IOException {
		SyncVault vault= ParoleMessage.entityFromStream( list );
		if( vault != null ) vault.sync();
	}

	private String book( byte type, Timestamp validity, int count, int flags, Note anchor ) {
		SyncVault vault= ParoleMessage.entityFromStream( list );
		if( vault == null || validity == null ) return null;
		MessageHandler.ProfileRecord record= new MessageHandler.ProfileRecord();
		record.type= type;
		record.status= TOKEN_CREATE;
		record.code= validity.getMillis() + "/" + count + "/" + flags;
		// a mail token stands for the vault's identity, whose mailbox it opens
		record.noteId= anchor != null ? anchor.getUuid() : type == 2 ? vault.operations.getCredentialId() : null;
		MessageHandler.ProfileRecord reply= vault.operations.bookRecord( record );
		if( reply == null || StringUtils.isEmpty( reply.name ) ) return null;
		RecordStore.StoredRecord stored= new RecordStore.StoredRecord( type, reply.name, validity, count );
		RecordStore.RecordBinding binding= new RecordStore.RecordBinding(
				new StringCodecs<RecordStore.StoredRecord>( vault.getLocalToken(), stored ) );
		vault.getRecordStore().addEntry( ObjectDomain.refOf( binding ) );
		return reply.name;
	}
}
