package com.JalnoVo.Parole;

import app.hydrate.CipherException;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.SeekableSource;
import app.hydrate.Token;
import com.JalnoVo.Parole.crypto.PassKey;
import com.JalnoVo.Parole.crypto.SeedCipher;

import java.security.SecureRandom;

/**
 * The main token of a vault with a password. It keeps the vault key sealed under a key derived
 * from the password (type gives the work factor), and codes data with the vault key once a
 * password opened it. The open state is not stored: a vault read again is locked.
 */
public class PasswordToken extends Token {

	int  type;
	byte[]  salt;
	byte[]  sealedKey;
	byte[]  keyCheck;

	private transient SyncStatus  status;

	public PasswordToken( ObjectDomain $ ) {
		super( $, true );
	}

	protected PasswordToken( Context3 $ ) {
		super( $, true );
	}

	/** A new key for password, or null when the password cannot be used. */
	public static PassKey deriveKey( int type, String password ) {
		if( ! SyncVault.isLongEnough( password ) ) return null;
		return PassKey.create( type, password );
	}

	/** A token of an older vault, whose lock type and seed are all that was kept; it opens nothing until a password is set. */
	public static PasswordToken restore( ObjectDomain $, int lockType, byte[] seed ) {
		PasswordToken token= new PasswordToken( $ );
		token.type= lockType;
		token.salt= seed;
		java.nio.ByteBuffer in= seed == null || seed.length < 1 || seed[0] != SEED_FORMAT ? null : java.nio.ByteBuffer.wrap( seed, 1, seed.length - 1 );
		if( in != null ) {
			token.salt= part( in );
			token.sealedKey= part( in );
			token.keyCheck= part( in );
		}
		return token;
	}

	private static final byte  SEED_FORMAT= 1;

	private static byte[] part( java.nio.ByteBuffer in ) {
		byte[] b= new byte[in.getShort()];
		in.get( b );
		return b;
	}

	/** What the vault keeps of this token (its seed): salt, sealed key and key check, read by restore. */
	byte[] toSeed() {
		if( salt == null || sealedKey == null || keyCheck == null ) return salt;
		java.nio.ByteBuffer out= java.nio.ByteBuffer.allocate( 7 + salt.length + sealedKey.length + keyCheck.length );
		out.put( SEED_FORMAT );
		for( byte[] b: new byte[][]{ salt, sealedKey, keyCheck } ) {
			out.putShort( (short)b.length );
			out.put( b );
		}
		return out.array();
	}

	/** Seals a new vault key under passKey and opens the token with it. */
	void setKey( PassKey passKey, String password ) {
		byte[] key= new byte[32];
		new SecureRandom().nextBytes( key );
		type= passKey.getType();
		salt= passKey.getSalt();
		sealedKey= passKey.wrap( key );
		keyCheck= check( key );
		status= new SyncStatus( key, System.currentTimeMillis() );
		touch();
	}

	/** Gives next this token's vault key, sealed under next's password (data from a KeyTransition). */
	void handOver( PasswordToken next, byte[] data ) {
		if( getStatus() == null || next == null ) return;
		next.sealedKey= data;
		next.keyCheck= keyCheck;
		next.status= new SyncStatus( status.getKey(), System.currentTimeMillis() );
		next.touch();
	}

	/** Opens the token for millis ms (0 or less: no limit); null when the password is wrong. */
	public SyncStatus unlock( String password, int millis ) {
		if( sealedKey == null ) return null;
		PassKey key= PassKey.derive( type, password, salt );
		byte[] vaultKey= key == null ? null : key.unwrap( sealedKey );
		if( vaultKey == null ) return null;
		status= new SyncStatus( vaultKey, System.currentTimeMillis() );
		status.setDelay( millis );
		return status;
	}

	/** A request that opens this token again without the password; null while locked. */
	public SyncRequest getRequest() {
		return getStatus() == null ? null : new SyncRequest( status );
	}

	/** Opens the token with the key of a request, for what is left of the open time it came from; null when it is not this token's key, or that time ran out or was locked. */
	public SyncStatus unlockWith( SyncRequest request ) {
		if( request == null || keyCheck == null || ! request.status.isValid() ) return null;
		byte[] key= request.getKey();
		if( ! java.security.MessageDigest.isEqual( check( key ), keyCheck ) ) return null;
		status= request.status;
		return status;
	}

	private static byte[] check( byte[] key ) {
		try {
			return java.security.MessageDigest.getInstance( "SHA-256" ).digest( key );
		} catch( java.security.NoSuchAlgorithmException e ) {
			throw new CipherException( e.getMessage() );
		}
	}

	/** Forgets the open vault key; the requests handed out from it open nothing more. */
	public void lock() {
		if( status != null ) status.lock();
		status= null;
	}

	/** The open state, or null while locked (also once its AutoLock ran out or was locked). */
	public SyncStatus getStatus() {
		if( status != null && ! status.isValid() ) status= null;
		return status;
	}

	public int getStrength() {
		return type;
	}

	@Override
	public boolean isUsable( boolean forDecryption ) {
		return getStatus() != null;
	}

	@Override
	public SeekableSource wrap( SeekableSource source, boolean forward ) {
		if( getStatus() == null ) throw new CipherException( "locked" );
		return new SeedCipher( status.getKey() ).wrap( source, forward );
	}
}
