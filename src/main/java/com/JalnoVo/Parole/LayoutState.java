package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;

/**
 * A record type of the vault format that ParoleMessage registers under its number; it keeps
 * no fields of its own.
 */
public class LayoutState extends BaseStream {

	protected LayoutState( Context3 $ ) {
		super( $, true );
	}
}
