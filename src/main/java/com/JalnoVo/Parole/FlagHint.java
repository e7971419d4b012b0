package com.JalnoVo.Parole;

/** Flags that a node takes over from elsewhere (a copy, a synced version), by number. */
public class FlagHint {

	final long flags;

	public FlagHint( long flags ) {
		this.flags = flags;
	}

	public boolean has( int flag ) {
		return (flags & (1L << flag)) != 0;
	}
}
