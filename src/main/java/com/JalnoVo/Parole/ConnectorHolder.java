package com.JalnoVo.Parole;

import app.lib.net.Endpoints;

/**
 * The connection to the sync server that the app installs at its start; server names that
 * Endpoints does not know are reached through it.
 */
public final class ConnectorHolder {

	public static Endpoints.Entry connector;

	private ConnectorHolder() {
	}
}
