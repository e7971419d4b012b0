package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.LazyStream;
import app.hydrate.ObjectDomain;
import app.hydrate.Persist;
import app.hydrate.Primitives;
import app.hydrate.StringCodecs;
import app.hydrate.TypedList;
import app.hydrate.WrappedList;
import util.core.ArrayUtil;

import java.util.UUID;

/**
 * A message of a mail thread as it goes to one member: the conversation's fields and the streams
 * of its attachments, sealed with the member's key record (registered as type 75).
 */
@Persist.Types({ ItemData.class, FieldEdit.class, CardField.class, AttachmentInfo.class })
public class Connection extends BaseStream {

	/** What attachTo answers when the conversation's fields cannot be read. */
	public static final int FAILED = 65536;

	ObjectDomain.Ref<Credential> member;
	ObjectDomain.Ref<BaseStream> ref;
	StringCodecs<ItemData> entries;
	WrappedList<LazyStream> streams;
	UUID conversationId;
	UUID parentId;

	public Connection( Credential member ) {
		super( member.getDomain(), true );
		this.member = ObjectDomain.refOf( member );
		streams = new WrappedList<LazyStream>();
	}

	protected Connection( Context3 $ ) {
		super( $, false );
	}

	/**
	 * Takes over the fields and the attachment streams of conv. Answers FAILED when conv's fields
	 * cannot be read, else 0.
	 */
	public int attachTo( MailConversation conv ) {
		// Once the lead is sent its body holds the conversation's fields: attachKey empties its own.
		StringCodecs<ItemData> lead = conv.isLeadSent() ? conv.getLeadBody() : null;
		ItemData body = lead == null ? null : lead.tryGet();
		TypedList<FieldEdit> edits = lead == null ? conv.loadFieldList() : body == null ? null : body.getEdits();
		if( edits == null ) return FAILED;
		ItemData data = new ItemData();
		// Copies: the conversation empties its own fields once they became the lead (clearAll).
		for( FieldEdit edit : edits ) data.edits.add( new FieldEdit( edit.getField(), edit.getValue() ) );
		if( streams == null ) streams = new WrappedList<LazyStream>();
		for( Knoten.Attachment attachment : conv.getAttachments() ) {
			AttachmentInfo info = attachment.getAccount();
			if( info != null ) data.fields.add( info );
			ObjectDomain.Ref<LazyStream> stream = attachment.getKeys();
			if( !ObjectDomain.isEmptyRef( stream ) ) streams.addWrapper( stream );
		}
		conversationId = conv.getId();
		Knoten parent = conv.getSource();
		parentId = parent instanceof MailConversation ? parent.getId() : null;
		Credential to = ObjectDomain.resolve( member );
		entries = new StringCodecs<ItemData>( to == null ? null : to.getKeyRecord(), data );
		markModified();
		return 0;
	}

	/**
	 * Writes the message's header into buf at off: the conversation's id and its parent's id
	 * (zeros for none). Returns the offset after it.
	 */
	public int writeHeader( byte[] buf, int off ) {
		off = ArrayUtil.write( Primitives.toBytes( conversationId == null ? new UUID( 0, 0 ) : conversationId ), buf, off );
		return ArrayUtil.write( Primitives.toBytes( parentId == null ? new UUID( 0, 0 ) : parentId ), buf, off );
	}

	/** Points the message at the record it stands for. */
	public void setRef( ObjectDomain.Ref<? extends BaseStream> ref ) {
		this.ref = ref == null ? null : ObjectDomain.toBaseRef( ref );
		markModified();
	}

	/** The member's credential, the main link of the member's report channel. */
	public ObjectDomain.Ref<Credential> getMainRef() {
		return member;
	}

	/**
	 * The other end of the member's report channel: the credential that ref points at, when it is
	 * one (the sender of a received message); else the vault's own identity, which sends it.
	 */
	@SuppressWarnings("unchecked")
	public ObjectDomain.Ref<Credential> getAltRef() {
		BaseStream other = ObjectDomain.isEmptyRef( ref ) ? null : ObjectDomain.resolve( ref );
		if( other instanceof Credential ) return (ObjectDomain.Ref<Credential>)(ObjectDomain.Ref<?>)ref;
		Credential to = ObjectDomain.resolve( member );
		Credential owner = to == null ? null : to.getOwner();
		return owner == null ? member : ObjectDomain.refOf( owner );
	}

	/** Cleans the member link after the member was reloaded or removed. */
	public void refresh() {
		if( ObjectDomain.tryClean( member ) ) touch();
	}

	public Credential getMember() {
		return ObjectDomain.resolve( member );
	}

	/** True when the message holds field edits. */
	public boolean hasTags() {
		ItemData data = StringCodecs.valueOf( entries );
		return data != null && !data.edits.isEmpty();
	}

	public StringCodecs<ItemData> getEntries() {
		return entries;
	}

	public WrappedList<LazyStream> getStreams() {
		return streams;
	}

	/** Lets go of the message's decoded content. */
	public void close() {
		if( entries != null ) entries.release();
	}
}
