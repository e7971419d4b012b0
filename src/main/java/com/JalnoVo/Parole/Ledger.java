package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * The verification texts that a credential registered for its addresses: an address is verified
 * by the same text again. Only a digest of each text is kept.
 */
public class Ledger extends BaseStream {

	HashMap<String, byte[]>  digests= new HashMap<>();

	public Ledger( ObjectDomain $ ) {
		super( $, true );
	}

	protected Ledger( Context3 $ ) {
		super( $, true );
	}

	public void register( Address address, String text ) {
		if( address == null || text == null ) return;
		digests.put( address.toString(), digest( text ) );
		touch();
	}

	public boolean verify( Address address, String text ) {
		if( address == null || text == null ) return false;
		byte[] known= digests.get( address.toString() );
		return known != null && MessageDigest.isEqual( known, digest( text ) );
	}

	private static byte[] digest( String text ) {
		try {
			return MessageDigest.getInstance( "SHA-256" ).digest( text.getBytes( StandardCharsets.UTF_8 ) );
		} catch( NoSuchAlgorithmException e ) {
			throw new IllegalStateException( e );
		}
	}
}
