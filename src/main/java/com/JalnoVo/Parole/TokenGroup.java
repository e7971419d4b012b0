package com.JalnoVo.Parole;

import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.SeekableSource;
import app.hydrate.Token;
import app.hydrate.WrappedList;

/**
 * Tokens applied in layers: coding runs them first to last, decoding last to first.
 */
public class TokenGroup extends Token {

	WrappedList<Token>  tokens= new WrappedList<Token>();

	public TokenGroup( ObjectDomain $ ) {
		super( $, true );
	}

	protected TokenGroup( Context3 $ ) {
		super( $, true );
	}

	public WrappedList<Token> getTokens() {
		return tokens;
	}

	public void add( Token token ) {
		tokens.add( token );
		touch();
	}

	@Override
	public boolean isUsable( boolean forDecryption ) {
		for( Token t: tokens ) if( t != null && ! t.isUsable( forDecryption ) ) return false;
		return true;
	}

	@Override
	public SeekableSource wrap( SeekableSource source, boolean forward ) {
		int n= tokens.size();
		for( int i= 0; i < n; i++ ) {
			Token t= tokens.get( forward ? i : n - 1 - i );
			if( t != null ) source= t.wrap( source, forward );
		}
		return source;
	}
}
