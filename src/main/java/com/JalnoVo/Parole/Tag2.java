package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.Timestamp;

/**
 * A balance of an account note, as its server reports it: the product bought (name, volume,
 * dedication, runtime in days), when its use started, how much of it was used and when it last
 * changed. ParoleMessage registers it under its number.
 */
public class Tag2 extends BaseStream {

	/** What a balance was bought as; volume and usage are in bytes. */
	public static class Product {
		public final String name;
		public final long volume;
		public final String dedication;
		public final int days;

		public Product( String name, long volume, String dedication, int days ) {
			this.name= name;
			this.volume= volume;
			this.dedication= dedication;
			this.days= days;
		}
	}

	String  productName;
	long  volume;
	String  dedication;
	int  days;
	Timestamp  startTime;
	long  usage;
	Timestamp  modifiedTime;

	protected Tag2( Context3 $ ) {
		super( $, true );
	}

	/** The product of the balance, or null when the server named none. */
	public Product getProduct() {
		if( productName == null && volume == 0 && days == 0 ) return null;
		return new Product( productName, volume, dedication, days );
	}

	/** When the balance was first used; null or zero while unused. */
	public Timestamp getStartTime() {
		return startTime;
	}

	public long getUsage() {
		return usage;
	}

	public Timestamp getModifiedTime() {
		return modifiedTime;
	}

	public static class Record160 extends BaseStream {
		protected Record160( Context3 $ ) {
			super( $, true );
		}
	}
}
