package com.JalnoVo.Parole.crypt;

import com.JalnoVo.Parole.crypto.SeedCipher;

import java.io.UnsupportedEncodingException;

/**
 * The app's own coding of small values that it keeps or hands on (saved passwords, passwords on
 * an NFC tag or the watch, QR tokens, reports): a stream cipher keyed by a name or by key bytes.
 * The same key always gives the same bytes, so what one instance codes another with that key reads.
 */
public class ReportStorage extends SeedCipher implements KeyCipher {

	public ReportStorage( String name ) {
		super( utf8( name ) );
	}

	public ReportStorage( byte[] key ) {
		super( key );
	}

	private static byte[] utf8( String text ) {
		return text.getBytes( java.nio.charset.StandardCharsets.UTF_8 );
	}

	/** The text's UTF-8 bytes, coded. */
	public byte[] cryptText( String text ) throws UnsupportedEncodingException {
		byte[] data= text.getBytes( "UTF-8" );
		encryptInPlace( data );
		return data;
	}

	/** The text that cryptText coded into data; data is decoded in place. */
	public String decryptText( byte[] data ) throws UnsupportedEncodingException {
		decryptInPlace( data );
		return new String( data, "UTF-8" );
	}

	/** The coded form under which a name (e.g. a host) is reported, never the name itself. */
	public byte[] lookup( String name ) throws UnsupportedEncodingException {
		return cryptText( name );
	}
}
