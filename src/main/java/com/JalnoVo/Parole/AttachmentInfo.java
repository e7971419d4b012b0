package com.JalnoVo.Parole;

import app.hydrate.Context3;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** What is known about an attachment: its MIME type, size, thumbnail and title. */
public class AttachmentInfo {

	String mimeType;
	long size;
	byte[] thumbnail;
	String title;

	public AttachmentInfo( String mimeType, long size, byte[] thumbnail ) {
		this.mimeType = normalizeMimeType( mimeType );
		this.size = size;
		this.thumbnail = thumbnail;
	}

	protected AttachmentInfo( Context3 $ ) {
	}

	public AttachmentInfo( String mimeType, long size, byte[] thumbnail, String title ) {
		this( mimeType, size, thumbnail );
		this.title = title;
	}

	/** The type in lower case without parameters ("Text/HTML; charset=x" gives "text/html"). */
	public static String normalizeMimeType( String mime ) {
		if( mime == null ) return null;
		int semi = mime.indexOf( ';' );
		if( semi >= 0 ) mime = mime.substring( 0, semi );
		mime = mime.trim().toLowerCase( Locale.ROOT );
		return mime.isEmpty() ? null : mime;
	}

	/**
	 * Writes the info into buf at p: the MIME type's length and UTF-8 bytes, then the size in 8
	 * bytes. Returns the offset after it.
	 */
	public int encode( byte[] buf, int p ) {
		byte[] m = mimeType == null ? new byte[0] : mimeType.getBytes( StandardCharsets.UTF_8 );
		buf[p++] = (byte) (m.length >> 8);
		buf[p++] = (byte) m.length;
		System.arraycopy( m, 0, buf, p, m.length );
		p += m.length;
		for( int shift = 56; shift >= 0; shift -= 8 ) buf[p++] = (byte) (size >> shift);
		return p;
	}

	public String getMimeType() {
		return mimeType;
	}

	public long getSize() {
		return size;
	}

	public byte[] getThumbnail() {
		return thumbnail;
	}

	public String getTitle() {
		return title;
	}

	public String getName() {
		return title;
	}
}
