package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;

/**
 * A record type of the vault format that ParoleMessage registers under its number: how a
 * download was asked for (the page it came from, the browser's user agent, the credentials), so
 * that it can be asked for again.
 */
public class AttachmentLink extends BaseStream {

	public String baseUrl;
	public String userAgent;
	public String credentials;

	protected AttachmentLink( Context3 $ ) {
		super( $, true );
	}

	public AttachmentLink( String baseUrl, String userAgent, String credentials ) {
		super( (ObjectDomain) null, false );
		this.baseUrl = baseUrl;
		this.userAgent = userAgent;
		this.credentials = credentials;
	}
}
