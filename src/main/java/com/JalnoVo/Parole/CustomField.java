package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;

/**
 * A named text value that a credential keeps beside its standard fields.
 */
public class CustomField extends BaseStream {

	String  key;
	String  value;

	public CustomField( ObjectDomain $, String key, String value ) {
		super( $, true );
		this.key= key;
		this.value= value;
	}

	protected CustomField( Context3 $ ) {
		super( $, true );
	}

	public String name() {
		return key;
	}

	public String value() {
		return value;
	}

	public void setValue( String value ) {
		this.value= value;
		touch();
	}
}
