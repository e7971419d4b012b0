package com.JalnoVo.Parole;

import java.util.Locale;

/**
 * An e-mail address with an optional personal name, read from "local@domain" or
 * "Name &lt;local@domain&gt;". It is valid when it has a local part and a domain with no blanks in
 * either; its key is the address in lower case.
 */
public class Address {

	/** The address itself, local@domain, or the text given when it could not be read. */
	public final String address;
	/** The personal name, or null. */
	public final String personalName;

	public Address( String text ) {
		String name = null;
		String addr = text == null ? null : text.trim();
		if( addr != null ) {
			int lt = addr.lastIndexOf( '<' );
			int gt = addr.lastIndexOf( '>' );
			if( lt >= 0 && gt > lt ) {
				name = unquote( addr.substring( 0, lt ).trim() );
				addr = addr.substring( lt + 1, gt ).trim();
			}
			if( addr.regionMatches( true, 0, "mailto:", 0, 7 ) ) addr = addr.substring( 7 );
		}
		address = addr;
		personalName = name == null || name.isEmpty() ? null : name;
	}

	/** The address local@domain with the personal name personal. */
	public Address( String domain, String local, String personal ) {
		address = (local == null ? "" : local.trim()) + "@" + (domain == null ? "" : domain.trim());
		personalName = personal;
	}

	/** The address of base with the personal name personal. */
	public Address( Address base, String personal ) {
		address = base.address;
		personalName = personal;
	}

	private static String unquote( String s ) {
		if( s.length() >= 2 && s.startsWith( "\"" ) && s.endsWith( "\"" ) ) return s.substring( 1, s.length() - 1 );
		return s;
	}

	public boolean isValid() {
		if( address == null ) return false;
		int at = address.lastIndexOf( '@' );
		if( at < 1 || at == address.length() - 1 ) return false;
		for( int i = 0; i < address.length(); i++ )
			if( Character.isWhitespace( address.charAt( i ) ) || address.charAt( i ) == '<' || address.charAt( i ) == '>' ) return false;
		return address.indexOf( '@' ) == at;
	}

	public String getAddress() {
		return address;
	}

	public String getEmail() {
		return address;
	}

	/** The address in lower case, or null when it is not valid. */
	public String getNormalized() {
		return isValid() ? address.toLowerCase( Locale.ROOT ) : null;
	}

	/** What tells two addresses apart: the normalized address, else the text given. */
	public String getKey() {
		String n = getNormalized();
		return n != null ? n : address;
	}

	public String getLocalPart() {
		if( address == null ) return null;
		int at = address.lastIndexOf( '@' );
		return at < 0 ? address : address.substring( 0, at );
	}

	public String getDomain() {
		if( address == null ) return null;
		int at = address.lastIndexOf( '@' );
		return at < 0 ? null : address.substring( at + 1 );
	}

	/** The personal name, else the local part. */
	public String getName() {
		return personalName != null ? personalName : getLocalPart();
	}

	public String getShortName() {
		return getName();
	}

	/** "Name &lt;local@domain&gt;", or the address alone when there is no personal name. */
	public String getDisplayName() {
		if( personalName == null ) return address;
		return personalName + " <" + address + ">";
	}

	/** True when text is the same address, case aside. */
	public boolean matches( String text ) {
		if( text == null ) return false;
		Address other = new Address( text );
		String k = getNormalized();
		return k != null ? k.equals( other.getNormalized() ) : text.equals( address );
	}

	/** The same local part and name at domain; this address when domain is empty. */
	public Address withDomain( String domain ) {
		if( domain == null || domain.trim().isEmpty() ) return this;
		return new Address( domain, getLocalPart(), personalName );
	}

	@Override
	public boolean equals( Object o ) {
		return o instanceof Address && String.valueOf( getKey() ).equals( String.valueOf( ((Address) o).getKey() ) );
	}

	@Override
	public int hashCode() {
		return String.valueOf( getKey() ).hashCode();
	}

	@Override
	public String toString() {
		return getDisplayName();
	}
}
