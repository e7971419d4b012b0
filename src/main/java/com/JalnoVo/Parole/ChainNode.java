package com.JalnoVo.Parole;

import app.hydrate.CipherException;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.SeekableSource;
import app.hydrate.Token;
import com.JalnoVo.Parole.chain.ChainPair;
import com.JalnoVo.Parole.crypto.SeedCipher;

import common.base.hydrate.Relation;

import java.util.HashMap;

/**
 * One key of a key chain: it codes with its payload, hangs below its parent, and keeps the secrets
 * that link it with other keys of the chain (by their keys in the domain).
 */
public class ChainNode extends Token {

	ObjectDomain.Ref<ChainNode>  parentRef;
	byte[]  payload;
	int  position;
	HashMap<Integer, byte[]>  links= new HashMap<>();

	/** The last key of a chain, at position. */
	public ChainNode( ObjectDomain $, int position, byte[] payload ) {
		super( $, true );
		this.position= position;
		this.payload= payload;
	}

	/** A key above parent. */
	public ChainNode( ChainNode parent, byte[] payload ) {
		super( parent.getDomain(), true );
		parentRef= ObjectDomain.refOf( parent );
		position= parent.position + 1;
		this.payload= payload;
	}

	protected ChainNode( Context3 $ ) {
		super( $, true );
	}

	public ChainNode getParent() {
		return ObjectDomain.resolve( parentRef );
	}

	public byte[] getPayload() {
		return payload;
	}

	public int getPosition() {
		return position;
	}

	/** The secrets that link this key with other; null when they are not linked. */
	public Relation link( ChainNode other ) {
		if( other == null ) return null;
		byte[] mine= links.get( other.getKey() );
		byte[] theirs= other.links.get( getKey() );
		return mine == null && theirs == null ? null : new ChainPair( mine, theirs );
	}

	/** Keeps the secret that links this key with other. */
	public void linkBytes( ChainNode other, byte[] secret ) {
		if( other == null || secret == null ) return;
		links.put( other.getKey(), secret );
		touch();
	}

	@Override
	public boolean isUsable( boolean forDecryption ) {
		return payload != null;
	}

	@Override
	public SeekableSource wrap( SeekableSource source, boolean forward ) {
		if( payload == null ) throw new CipherException( "no key" );
		return new SeedCipher( payload ).wrap( source, forward );
	}
}
