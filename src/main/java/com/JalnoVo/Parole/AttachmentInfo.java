package com.JalnoVo.Parole;

import app.hydrate.Context3;
import app.hydrate.Persist;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * What is known about an attachment: its MIME type (and charset), size, thumbnail, title, play
 * time (a negative value is an image's rotation) and where it came from.
 */
@Persist.Types({ FileInfo.class })
public class AttachmentInfo {

	String mimeType;
	long size;
	byte[] thumbnail;
	String title;
	String charset;
	int duration;
	FileInfo fileInfo;

	public AttachmentInfo( String mimeType, long size, byte[] thumbnail ) {
		this.mimeType = normalizeMimeType( mimeType );
		this.charset = charsetOf( mimeType );
		this.size = size;
		this.thumbnail = thumbnail;
	}

	protected AttachmentInfo( Context3 $ ) {
	}

	public AttachmentInfo( String mimeType, long size, byte[] thumbnail, String title ) {
		this( mimeType, size, thumbnail );
		this.title = title;
	}

	public AttachmentInfo( String mimeType, long size, byte[] thumbnail, String title, int duration, FileInfo fileInfo ) {
		this( mimeType, size, thumbnail, title );
		this.duration = duration;
		this.fileInfo = fileInfo;
	}

	/** The charset parameter of a MIME type ("text/html; charset=UTF-8" gives "UTF-8"), or null. */
	public static String charsetOf( String mime ) {
		if( mime == null ) return null;
		for( String part : mime.split( ";" ) ) {
			String p = part.trim();
			if( p.regionMatches( true, 0, "charset=", 0, 8 ) ) {
				String value = p.substring( 8 ).trim().replace( "\"", "" );
				return value.isEmpty() ? null : value;
			}
		}
		return null;
	}

	/** The kind of content that a MIME type names; Unknown without one, File for other types. */
	public static MediaType mediaTypeOf( String mime ) {
		mime = normalizeMimeType( mime );
		if( mime == null ) return MediaType.Unknown;
		if( mime.startsWith( "image/" ) ) return MediaType.Image;
		if( mime.startsWith( "video/" ) ) return MediaType.Video;
		if( mime.startsWith( "audio/" ) ) return MediaType.Audio;
		if( mime.equals( "text/html" ) || mime.equals( "application/xhtml+xml" ) ) return MediaType.Html;
		if( mime.startsWith( "text/" ) ) return MediaType.Text;
		return MediaType.File;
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

	public MediaType getMediaType() {
		return mediaTypeOf( mimeType );
	}

	public String getCharset() {
		return charset;
	}

	public int getDuration() {
		return duration;
	}

	public FileInfo getFileInfo() {
		return fileInfo;
	}

	/** The name of the file or download it came from, else its title. */
	public String getFileName() {
		String name = fileInfo == null ? null : fileInfo.getName();
		return name != null ? name : title;
	}
}
