/*
 * Token that encrypts data under a fresh random seed. A key half (CipherHalf) encrypts a marked
 * copy of the seed into a header, and a SeedCipher built from the seed encrypts the body.
 * transform does this for whole arrays and wrap does it for streams; EncryptingStream emits the
 * header before the body, and DecryptingStream reads and checks the header first. Key material
 * comes from keySeed, the lazily built keyInfo and keySource, a codec tied to a token; the
 * callback and cached ciphers depend on these.
 */
package com.JalnoVo.Parole;

import app.hydrate.TokenHeader;
import app.hydrate.Context3;
import app.hydrate.CorruptDataException;
import app.core.hydrate.Meta.Lazy;
import app.core.hydrate.Meta.Order;
import app.hydrate.Persist.Transient;
import app.hydrate.ObjectDomain;
import app.hydrate.SeekableSource;
import app.hydrate.Streams;
import app.hydrate.StringCodecs;
import app.hydrate.Token;
import util.core.ArrayUtil;
import util.core.Sizes;
import com.JalnoVo.Parole.crypto.CipherHalf;
import com.JalnoVo.Parole.crypto.CipherTransform;
import com.JalnoVo.Parole.crypto.SeedCipher;
import util.core.StreamException;
import java.security.SecureRandom;

public class EncryptedPayload extends Token {

	/**
	 * Persisted seed from which the transient keyInfo is rebuilt.
	 */
	@Order( 2 )
	byte[]  keySeed;

	@Transient
	private CipherHalf  keyInfo;

	@Order( 2 )
	@Lazy
	StringCodecs<byte[]>  keySource;
	 
	@Transient
	private CipherTransform.KeySupplier  cipherCallback;

	@Transient
	private CipherTransform  decryptCache;

	@Transient
	private CipherTransform  encryptCache;
	
	/**
	 * Set by applySyncState; while true, the callback and isUsable consult keyInfo instead of
	 * keySource.
	 */
	@Transient
	private boolean  keyPending;

	
	private CipherTransform.KeySupplier getCipherCallback() {
		if( cipherCallback == null )
			cipherCallback= new CipherTransform.KeySupplier() {
				@Override
				public boolean isReady() {
					if( keyPending && keyInfo != null )
						return ! keyInfo.isPrivate();
					// Otherwise ready only when keySource holds a value and its token can decrypt;
					// isKeyReady is true for a missing or empty source, so it is negated here.
					return (! isKeyReady() && keySource.getToken().isUsable(true));
				}
				@Override
				public byte[] getKey() {
					if( keyPending && keyInfo != null ) 
						return keyInfo.getKey();
					// Exceptions from get are swallowed and give null.
					if( keySource == null ) return null;
					try {
						return keySource.get();
					} catch( Exception x ) {}
					return null;
				} 
			}; 
		return cipherCallback;
	}

	public boolean isKeyReady() {
		return ( keySource == null || keySource.isEmpty() );
	}

	
	/**
	 * Does nothing without a key source. Otherwise it drops keyInfo and both caches too, so the
	 * next keyFor rebuilds keyInfo from keySeed.
	 */
	void clearKey() {
        if( keySource == null )
            return;

		keySource= null;
		keyInfo= null;
		decryptCache= null;
		encryptCache= null;
		keyPending= false;

		touch();
	}

	private static int paddedLength( int len ) {
		return Sizes.roundUp(len);
	}
	
	/**
	 * Each direction has its own cached transform, both built from keyFor(true), so building one
	 * never tries to unlock a private half.
	 */
	CipherTransform cipherFor( boolean encrypt ) {
		if( encrypt ) {
			if( encryptCache == null )
				encryptCache= new CipherTransform( keyFor(true), getCipherCallback(), encrypt );
			return encryptCache;
		}
		if( decryptCache == null )
			decryptCache= new CipherTransform( keyFor(true), getCipherCallback(), encrypt );
		return decryptCache;
	}

	
	/**
	 * For reads of a private half, tries to unlock it with whatever keySource.tryGet returns.
	 */
	public CipherHalf keyFor( boolean isWrite ) {
		if( keyInfo == null )
			keyInfo= CipherHalf.fromSeed( keySeed );
		if( ! isWrite && keyInfo.isPrivate() ) {
			if( keySource != null )
				keyInfo.unlock( keySource.tryGet() );
		}
		return keyInfo;
	}
	
	
	/**
	 * Returns the encrypted seed header followed by the body, which the seed cipher encrypts in
	 * place, so the caller's array is overwritten. The last seed byte is set to 1 in both the
	 * header copy and the cipher seed; decryptBlock checks that marker.
	 */
	private byte[] encryptBlock( byte[] dst ) {
		keyFor(true);
		int len= keyInfo.plainSize();
		byte[]  seed= new byte[ paddedLength(len) ];
		new SecureRandom().nextBytes( seed );
		// The header carries only len bytes of the seed; the rest stays 0, as decryptBlock pads it.
		java.util.Arrays.fill( seed, len, seed.length, (byte)0 );
		byte[]  dat= ArrayUtil.copyRange( seed, 0, len );
		dat[ len-1 ]= 1;
		seed[ len-1 ]= 1;
		dat= keyInfo.encryptOther( dat );
		new SeedCipher( seed ).encryptInPlace( dst );
		byte[] data= new byte[ dat.length + dst.length ];
		for( int i=0; i<dat.length; i++ )
			data[i]= dat[i];
		for( int i=0, j=dat.length; i<dst.length; i++, j++ )
			data[j]= dst[i];
		return data;
	}

	/**
	 * Input shorter than the header, or a decrypted header not ending in 1, raises
	 * CorruptDataException.
	 */
	private byte[] decryptBlock( byte[] dst ) {
		keyFor(false);
		int len= keyInfo.cipherSize();
		if( dst.length < len ) throw new CorruptDataException( "data" );
		byte[]  dat= ArrayUtil.copyRange( dst, 0, len );
		dat= keyInfo.decryptOther( dat );
		if( dat[ dat.length-1 ] != 1 ) throw new CorruptDataException( "data" );
		// Extends the seed to the padded length used on encryption, so SeedCipher gets the same
		// key.
		dat= ArrayUtil.copyRange( dat, 0, paddedLength(dat.length) );
		byte[] data= ArrayUtil.copyRange( dst, len, dst.length - len );
		new SeedCipher( dat ).decryptInPlace( data );
		return data;
	}

	@Override
	public boolean isUsable( boolean forDecryption ) {
		// Encryption is always ready, without any checks.
		if( ! forDecryption ) return true;
		// keyPending is set only while keyInfo exists, so keyInfo is not null here.
		if( keyPending )
			return ! keyInfo.isPrivate();
		return (! isKeyReady() && keySource.getToken().isUsable(true));
	}

	@Override
	public byte[] transform( byte[] data, boolean encrypt ) {
		// Passing the direction lets a decrypt unlock a private half before decryptBlock runs.
		keyFor(encrypt);
		return (encrypt? encryptBlock(data) : decryptBlock(data));
	}

	@Override
	protected TokenHeader createHeader( Token source ) {
		return null;
	}

	/**
	 * While the vault's sync has pendings the payload codes with its own key info, else with its
	 * key source; the cached ciphers go when that changes.
	 */
	void applySyncState( SyncVault.SyncState state ) {
		boolean pending= state == SyncVault.SyncState.Pendings && keyInfo != null;
		if( pending == keyPending ) return;
		keyPending= pending;
		decryptCache= null;
		encryptCache= null;
	}

	void bindSource( Token source ) {
		// Ignores a null token, a missing key source or the token already bound; it touches only
		// if the key source accepts the new token.
		if( source == null || keySource == null ) return;
		if( source == keySource.getToken() ) return;

		if( keySource.accepts(source) )
			touch();
	}
	
	
// ::::::::::  Message Support  ::::::::::  

	public EncryptedPayload( ObjectDomain $, CipherHalf info, boolean forReply ) {
		super( $, true );
		keyInfo= info;

		// The key source uses the vault's endpoint, unless this is a reply, falling back to the
		// active device. It is created and pinned only when the key half has a key.
		SyncVault vault= ParoleMessage.entityFromMessage( $ );
		keySeed= keyInfo.getSeed();
		byte[] key= keyInfo.getKey();
		if( key != null ) {
			Token  source= (forReply? null : vault.getEndpoint(false) );
			if( source == null ) source= vault.getActiveDevice();
			keySource= new StringCodecs<byte[]>( source, key );
			keySource.pin( true );
		}
	}
    

	public EncryptedPayload( ObjectDomain $, CipherHalf info ) {
		this( $, info, false );
	}
    
    
// ------- Plumbing -------
	
	private EncryptedPayload( ObjectDomain $, byte[] seed, StringCodecs<byte[]> codec ) {
		super( $, true );
		keySeed= seed;
		keySource= codec;
	}
    
	@Override
	public SeekableSource wrap( SeekableSource io, boolean encrypt ) {
		if( encrypt ) return new EncryptingStream( io );
		return new DecryptingStream( io );
	}

	
	/**
	 * Copies this payload into another message's vault only if every guard holds; any failure
	 * returns null. The target must exist and not be root-attached, and there must be a key
	 * source. This payload's vault device0 must be a DeviceToken that is the key source's token
	 * and trusts the target's device0. The copy gets a forked codec offered to the target device
	 * and is bound there with a new EncryptedBlob.
	 */
	public EncryptedPayload attachTo( ParoleMessage $ ) {
		SyncVault target= ParoleMessage.entityFromMessage( $ );
		if( target == null ) return null;
		if( target.isRootAttached() ) return null;
		if( keySource == null ) return null;
		SyncVault vault= ParoleMessage.entityFromStream( this );
		if( vault == null ) return null;
		Token  u= vault.getDevice0();
		if( ! (u instanceof DeviceToken) ) return null;
		if( u != keySource.getToken() ) return null;
		DeviceToken origin= (DeviceToken)u;
		u= target.getDevice0();
		if( ! origin.trusts( u ) ) return null;
		StringCodecs<byte[]>  codec= keySource.fork();
		codec.accepts( u );
		
		EncryptedPayload copy= new EncryptedPayload( $, keySeed, codec );
		EncryptedBlob blob= new EncryptedBlob( copy );
		target.bindRefs( ObjectDomain.refOf(copy), ObjectDomain.refOf(blob) );
		
		return copy;
	}
	
    public EncryptedPayload( Context3 $ ) {
        super( $, true );
    }
    

	/**
	 * Phase 0 means nothing has been read yet, phase 1 that header bytes are being served and
	 * phase 2 that the body comes from inner, which writeHeader has replaced with a seed-cipher
	 * wrapper.
	 */
	private class EncryptingStream implements SeekableSource {
		
		public EncryptingStream( SeekableSource stream ) {
			inner= stream;
		}
		
		
		@Override
		public int read2( byte[] buffer, int pos, int count ) throws StreamException {
			if( ! Streams.checkBounds( buffer, pos, count ) ) return 0;
			int  total= 0;

			// Building the header on the first read wraps inner before any body byte is read.
			if( phase < 1 ) {
				blockCipher= new Streams.ArrayStream( writeHeader(), false );
				phase= 1;
			}
			if( phase < 2 ) {
				// Example: with a 64-byte header and count 100, one call returns the 64 header
				// bytes, moves to phase 2 and then reads up to 36 bytes from inner.
				int m= Math.min( blockCipher.remaining(), count );
				total= blockCipher.read2( buffer, pos, m );
				pos+= total;
				count-= total;
				if( blockCipher.remaining() <= 0 ) {
					blockCipher= null;
					phase= 2;
				}
			}
			if( count <= 0 ) return total;
			return total + inner.read2( buffer, pos, count );
		}
		

		/**
		 * The header length is keyInfo.cipherSize, the same length the decrypting side reads.
		 */
		protected int paddingLength() {
			keyFor(true);
			return keyInfo.cipherSize();
		}
		
		
		@Override
		public int getLength() {
			return inner.getLength()+paddingLength();
		}
		

		@Override
		public int getPosition() {
			if( phase < 1 )
				return 0;
			if( phase < 2 )
				return blockCipher.getPosition();
			int paddingLen= paddingLength();
			return paddingLen + inner.getPosition();
		}
		

		/**
		 * Same seed and marker scheme as encryptBlock, but the body is encrypted by a stream
		 * wrapper instead of in place.
		 */
		protected byte[] writeHeader() {
			keyFor(true);
			int len= keyInfo.plainSize();
			byte[]  seed= new byte[ paddedLength(len) ];
			new SecureRandom().nextBytes( seed );
			java.util.Arrays.fill( seed, len, seed.length, (byte)0 );
			byte[]  dat= ArrayUtil.copyRange( seed, 0, len );
			dat[ len-1 ]= 1;
			seed[ len-1 ]= 1;
			inner= new SeedCipher( seed ).wrap( inner, true );
			dat= keyInfo.encryptOther( dat );
			return dat;
		}
		
		
		private int phase= 0;
		private Streams.ArrayStream blockCipher;
		protected SeekableSource inner;
	}


	/**
	 * Reads and checks the header lazily on the first read, then replaces inner with a seed-cipher
	 * wrapper; length and position leave the header out.
	 */
	private class DecryptingStream implements SeekableSource {

		public DecryptingStream( SeekableSource source ) {
			inner= source;
		}
		

		private void initialize() throws StreamException {
			if( initialized ) return;
			// Set before the header is read, so a failed check is not retried on later reads.
			initialized= true;

			keyFor( false );
			int hdrLen= keyInfo.cipherSize();
			byte[]  headerBytes= new byte[ hdrLen ];
			if( inner.read2( headerBytes, 0, hdrLen ) != hdrLen )
				throw new StreamException( new CorruptDataException( "data" ) );
			headerBytes= keyInfo.decryptOther( headerBytes );
			if( headerBytes[ headerBytes.length-1 ] != 1 )
				throw new StreamException( new CorruptDataException( "data" ) );
			headerBytes= ArrayUtil.copyRange( headerBytes, 0, paddedLength(headerBytes.length) );
			inner= new SeedCipher( headerBytes ).wrap( inner, false );
		}


		@Override
		public int read2( byte[] buffer, int pos, int length ) throws StreamException {
			initialize();
			return inner.read2( buffer, pos, length );
		}


		@Override
		public int getLength() {
			return inner.getLength() - headerLength();
		}


		@Override
		public int getPosition() {
			// Zero before the first read, since the header has not been consumed yet.
			if( ! initialized ) return 0;
			return inner.getPosition() - headerLength();
		}

		
		protected int headerLength() {
			keyFor( false );
			return keyInfo.cipherSize();
		}


		protected SeekableSource inner;

		private boolean  initialized= false;
		
	}
}
