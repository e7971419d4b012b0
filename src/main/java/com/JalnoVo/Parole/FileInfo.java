package com.JalnoVo.Parole;

import app.hydrate.Context3;
import app.hydrate.Timestamp;

/**
 * Where an attachment came from: a file (kind 1: its path, times and flags 1 read-only,
 * 2 hidden, 4 executable) or a download (kind 2: its URL and the page it was found on).
 */
public class FileInfo {

	public static final byte KIND_FILE = 1;
	public static final byte KIND_URL = 2;

	byte kind;
	String path;
	String baseUrl;
	Timestamp created;
	Timestamp modified;
	int flags;

	public FileInfo( byte kind, String path, Timestamp created, Timestamp modified, int flags ) {
		this.kind = kind;
		this.path = path;
		this.created = created;
		this.modified = modified;
		this.flags = flags;
	}

	public FileInfo( String url, String baseUrl, Timestamp created ) {
		this.kind = KIND_URL;
		this.path = url;
		this.baseUrl = baseUrl;
		this.created = created;
		this.modified = created;
	}

	protected FileInfo( Context3 $ ) {
	}

	public byte getPathKind() {
		return kind;
	}

	public String getPath() {
		return path;
	}

	/** The URL of a download, null for a file. */
	public String getUrl() {
		return kind == KIND_URL ? path : null;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public Timestamp getCreated() {
		return created;
	}

	public int getFlags() {
		return flags;
	}

	/** The last part of the path (of a URL without its query), null when there is none. */
	public String getName() {
		if( path == null ) return null;
		String p = path;
		if( kind == KIND_URL ) {
			int cut = p.indexOf( '?' );
			if( cut >= 0 ) p = p.substring( 0, cut );
			cut = p.indexOf( '#' );
			if( cut >= 0 ) p = p.substring( 0, cut );
		}
		int slash = Math.max( p.lastIndexOf( '/' ), p.lastIndexOf( '\\' ) );
		String name = p.substring( slash + 1 );
		return name.isEmpty() ? null : name;
	}

	/** The name's extension with its dot (".txt"), null when it has none. */
	public String getSuffix() {
		String name = getName();
		if( name == null ) return null;
		int dot = name.lastIndexOf( '.' );
		return dot < 1 ? null : name.substring( dot );
	}
}
