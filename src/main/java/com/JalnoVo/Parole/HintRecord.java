package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.StringCodecs;

/**
 * The encrypted hint text of a shared credential, with the policy it was set under. A text set
 * under one policy is only replaced or cleared under the same or a higher one.
 */
public class HintRecord extends BaseStream {

	StringCodecs<String>  text;
	byte  policy;

	public HintRecord( ObjectDomain $ ) {
		super( $, true );
	}

	protected HintRecord( Context3 $ ) {
		super( $, true );
	}

	public boolean canUse( byte policy ) {
		return policy >= this.policy;
	}

	public boolean set( StringCodecs<String> text, byte policy ) {
		if( ! canUse( policy ) ) return false;
		this.text= text;
		this.policy= policy;
		touch();
		return true;
	}

	/** Set by the owner's own share request (policy 30) or above, not only by a peer. */
	public boolean isVerified() {
		return text != null && policy >= 30;
	}

	/** The hint in plain text, or null when there is none or it cannot be decoded now. */
	public String text() {
		return StringCodecs.valueOf( text );
	}
}
