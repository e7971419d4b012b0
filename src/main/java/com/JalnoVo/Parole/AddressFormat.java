package com.JalnoVo.Parole;

import java.util.Locale;

/**
 * The written form of mail names: lower case, without blanks; with domain false only the part
 * before the '@' is kept.
 */
public final class AddressFormat {

	private AddressFormat() {}

	public static String format( String text, boolean domain ) {
		if( text == null ) return null;
		String s= text.trim().replace( " ", "" ).toLowerCase( Locale.ROOT );
		int at= s.indexOf( '@' );
		return domain || at < 0 ? s : s.substring( 0, at );
	}
}
