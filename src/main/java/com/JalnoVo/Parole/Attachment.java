package com.JalnoVo.Parole;

import app.hydrate.LazyStream;
import app.hydrate.ObjectDomain;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A download into a node that the vault keeps while it runs, is paused or was aborted, so that
 * it can be resumed: where it goes, how it was asked for, what is known of it and the bytes
 * loaded so far. States: 0 running, 2 paused, 4 aborted, 9 canceled, 10 complete.
 */
public class Attachment {

	public static final byte STATE_RUNNING = 0;
	public static final byte STATE_PAUSED = 2;
	public static final byte STATE_ABORTED = 4;
	public static final byte STATE_CANCELED = 9;
	public static final byte STATE_COMPLETE = 10;

	final ObjectDomain domain;
	final ObjectDomain.Ref<Knoten> node;
	final AttachmentLink link;
	final boolean resumable;
	AttachmentInfo info;
	byte[] data;
	int length;
	LazyStream stream;
	private byte state;
	private long size;
	private boolean disposed;

	Attachment( ObjectDomain domain, Knoten node, AttachmentLink link, AttachmentInfo info, boolean resumable ) {
		this.domain = domain;
		this.node = ObjectDomain.refOf( node );
		this.link = link;
		this.info = info;
		this.resumable = resumable;
	}

	public byte getState() {
		return state;
	}

	public void setState( byte state ) {
		this.state = state;
	}

	public AttachmentInfo getInfo() {
		return info;
	}

	/** The size the download has when complete (0: not known). */
	public long getSize() {
		return size;
	}

	public void setSize( long size ) {
		this.size = size;
	}

	/** The number of bytes loaded so far. */
	public int getLoaded() {
		return length;
	}

	public String getFileName() {
		return info == null ? null : info.getFileName();
	}

	/** The URL it is loaded from, null when not known. */
	public String getUrl() {
		FileInfo file = info == null ? null : info.getFileInfo();
		return file == null ? null : file.getUrl();
	}

	public AttachmentLink getLink() {
		return link;
	}

	public ObjectDomain getDomain() {
		return domain;
	}

	public Knoten getNode() {
		return ObjectDomain.resolve( node );
	}

	/** The stream that the complete download became in its node, null before. */
	public LazyStream getStream() {
		return stream;
	}

	/** Not disposed, and its node is still there. */
	public boolean isValid() {
		if( disposed ) return false;
		Knoten target = getNode();
		return target != null && target.isValid();
	}

	/** It can go on from the bytes loaded so far: paused or aborted, and the server allows it. */
	public boolean isResumable() {
		return resumable && isValid() && (state == STATE_PAUSED || state == STATE_ABORTED);
	}

	/** Neither canceled nor complete. */
	public boolean isCancelable() {
		return state != STATE_CANCELED && state != STATE_COMPLETE;
	}

	/** Cancels the download: the bytes loaded so far are dropped. */
	public void abort() {
		state = STATE_CANCELED;
		data = null;
		length = 0;
	}

	/** Drops what it holds; it is no longer valid. */
	public void dispose() {
		disposed = true;
		data = null;
		length = 0;
		stream = null;
	}

	/** The downloads that a vault keeps. */
	public static class Registry {
		private final Set<Attachment> items = Collections.synchronizedSet( new LinkedHashSet<Attachment>() );

		public Set<Attachment> keys() {
			return items;
		}

		public void add( Attachment attachment ) {
			if( attachment != null ) items.add( attachment );
		}

		public boolean isEmpty() {
			return items.isEmpty();
		}
	}
}
