package com.JalnoVo.Parole;

import app.hydrate.Context3;
import app.hydrate.ObjectDomain;

/**
 * A watcher that only marks the path of a change: tree watchers walk past it to the levels above.
 */
public class PathWatch extends WatchedNode {

	public PathWatch( ObjectDomain $ ) {
		super( $ );
	}

	protected PathWatch( Context3 $ ) {
		super( $ );
	}
}
