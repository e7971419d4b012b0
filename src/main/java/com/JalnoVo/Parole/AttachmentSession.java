package com.JalnoVo.Parole;

import app.hydrate.ByteArrayStream;
import app.hydrate.CachedStream;
import app.hydrate.InputSource;
import app.hydrate.LazyStream;
import app.hydrate.ObjectDomain;
import util.core.StreamException;

import java.util.Arrays;

/**
 * One run of a download into a vault: a new one, or one that goes on with a download that the
 * vault keeps (an Attachment). The bytes are loaded into memory, then attached to a node as a
 * stream of its vault; a run that did not end is kept as an Attachment to be resumed.
 */
public class AttachmentSession {

	private final ObjectDomain domain;
	private final boolean resumable;
	private Attachment attachment;
	private AttachmentLink link;
	private AttachmentInfo info;
	private byte[] data = new byte[0];
	private int length;
	private boolean loaded;
	private boolean aborted;
	private volatile boolean cancelled;
	private LazyStream stream;
	private CachedStream chunk;
	private boolean attached;

	/** A new download into domain; resumable when the server takes byte ranges. */
	public AttachmentSession( ObjectDomain domain, boolean resumable ) {
		this.domain = domain;
		this.resumable = resumable;
	}

	/** Goes on with a download that the vault keeps, from the bytes it has. */
	public AttachmentSession( Attachment attachment ) {
		this.attachment = attachment;
		this.domain = attachment == null ? null : attachment.domain;
		this.resumable = attachment != null && attachment.resumable;
		if( attachment != null ) {
			link = attachment.link;
			info = attachment.info;
			if( attachment.isResumable() && attachment.data != null ) {
				data = attachment.data;
				length = attachment.length;
			}
		}
	}

	public ObjectDomain getDomain() {
		return domain;
	}

	public Knoten getNode() {
		return attachment == null ? null : attachment.getNode();
	}

	public Attachment getAttachment() {
		return attachment;
	}

	public AttachmentLink getLink() {
		return link;
	}

	public void setLink( AttachmentLink link ) {
		this.link = link;
	}

	public AttachmentInfo getInfo() {
		return info;
	}

	public void setInfo( AttachmentInfo info ) {
		this.info = info;
		if( attachment != null && info != null ) attachment.info = info;
	}

	/** The URL that a kept download is loaded from. */
	public String getUrl() {
		return attachment == null ? null : attachment.getUrl();
	}

	/** The offset to ask the server for: the bytes there already when it can go on from them. */
	public int getMode() {
		return resumable ? length : 0;
	}

	/** The number of bytes loaded. */
	public int getLength() {
		return length;
	}

	/**
	 * Loaded completely (a new or resumed run), or for a kept download: it can be loaded again
	 * (valid, with a URL, not canceled).
	 */
	public boolean isReady() {
		if( loaded ) return !aborted;
		return attachment != null && attachment.isValid() && attachment.getUrl() != null
				&& attachment.getState() != Attachment.STATE_CANCELED;
	}

	/**
	 * Reads in until the end of the source (true), after the bytes there already when it goes
	 * on from them. A failed read or a cancel keeps what was read and gives false.
	 */
	public boolean loadFrom( InputSource in ) {
		if( in == null ) return false;
		if( getMode() == 0 ) length = 0;
		aborted = false;
		loaded = false;
		byte[] buffer = new byte[16384];
		try {
			while( !cancelled ) {
				int n = in.read( buffer, 0, buffer.length );
				if( n < 0 ) break;
				if( length + n > data.length ) data = Arrays.copyOf( data, Math.max( length + n, data.length * 2 ) );
				System.arraycopy( buffer, 0, data, length, n );
				length += n;
			}
		} catch( StreamException ex ) {
			return false;
		}
		loaded = !cancelled;
		return loaded;
	}

	/** The load failed: what was read stays for a resume. */
	public void abort() {
		aborted = true;
		loaded = false;
	}

	/** Stops a running load at its next read; what was read stays for a resume. */
	public void cancel() {
		cancelled = true;
	}

	/** The bytes loaded, as a stream of the domain (made once, and attached by attachTo). */
	public LazyStream getStream() {
		if( stream == null && domain != null ) {
			chunk = new CachedStream( domain, new ByteArrayStream( Arrays.copyOf( data, length ), false ), 0 );
			stream = new LazyStream( domain, chunk, null, length );
		}
		return stream;
	}

	/** Attaches the loaded bytes to node with info; a kept download is then complete. */
	public boolean attachTo( Knoten node, AttachmentInfo info ) {
		if( node == null || !isReady() || attachment != null && !loaded ) return false;
		setInfo( info );
		LazyStream s = getStream();
		if( s == null ) return false;
		node.addAttachment( info, s );
		s.commit();
		attached = true;
		if( attachment != null ) {
			attachment.stream = s;
			attachment.data = null;
			attachment.length = 0;
			attachment.setState( Attachment.STATE_COMPLETE );
		}
		return true;
	}

	/**
	 * The download as the vault keeps it: the kept one, or a new one for node that the vault of
	 * the domain keeps from now on. It holds the bytes read so far.
	 */
	public Attachment resolveAttachment( Knoten node ) {
		if( attachment == null ) {
			if( node == null ) return null;
			attachment = new Attachment( domain, node, link, info, resumable );
			SyncVault vault = ParoleMessage.entityFromMessage( domain );
			if( vault != null ) vault.getStatusRef().add( attachment );
		}
		if( !attached ) {
			attachment.data = data;
			attachment.length = length;
		}
		return attachment;
	}

	/** Drops the stream made of the bytes when it was not attached. */
	public void release() {
		if( attached || stream == null ) return;
		stream.release( (byte) 2 );
		if( chunk != null ) chunk.release( (byte) 2 );
		stream = null;
		chunk = null;
	}
}
