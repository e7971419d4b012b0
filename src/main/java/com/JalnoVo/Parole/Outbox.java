package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.LazyStream;
import app.hydrate.ObjectDomain;
import app.hydrate.Token;
import app.hydrate.WrappedList;

/**
 * The streams that wait to be sent with a vault's next sync, and the tokens that their receivers
 * need to read them.
 */
public class Outbox extends BaseStream {

	WrappedList<LazyStream>  streams= new WrappedList<LazyStream>();
	WrappedList<Token>  tokens= new WrappedList<Token>();

	public Outbox( ObjectDomain $ ) {
		super( $, true );
	}

	protected Outbox( Context3 $ ) {
		super( $, true );
	}

	public int size() {
		return streams == null ? 0 : streams.size();
	}

	public void add( LazyStream stream, Token token ) {
		if( stream == null ) return;
		if( ! streams.contains( stream ) ) streams.add( stream );
		if( token != null && ! tokens.contains( token ) ) tokens.add( token );
		touch();
	}

	public WrappedList<LazyStream> getStreams() {
		return streams;
	}

	public WrappedList<Token> getTokens() {
		return tokens;
	}

	/** Drops the streams that are gone, before the outbox is read. */
	public void prepare() {
		for( int i= streams.size() - 1; i >= 0; i-- ) {
			if( streams.get( i ) == null ) {
				streams.tryRemoveAt( i );
				touch();
			}
		}
	}

	/** Drops everything that waits. */
	public void discard() {
		if( size() == 0 && tokens.size() == 0 ) return;
		streams.clear();
		tokens.clear();
		touch();
	}
}
