package lib.core.net;

import app.lib.net.Endpoints;
import lib.core.util.ServerConfig;

/**
 * Opens the connection to a server by name (an Endpoints name; empty names the configured host).
 * A name that Endpoints does not know is reached through the app's installed connector.
 */
public final class Connections {

	/** A server that answers under its name. */
	public static class Connection {
		public final String name;
		public final Endpoints.Entry entry;

		Connection(String name, Endpoints.Entry entry) {
			this.name = name;
			this.entry = entry;
		}
	}

	/** The connection to name, or null when no server is known under it. */
	public static Connection open(String name) {
		if (name == null || name.isEmpty())
			name = ServerConfig.host;
		Endpoints.Entry entry = Endpoints.lookup(name);
		if (entry == null && name != null && !name.isEmpty())
			entry = com.JalnoVo.Parole.ConnectorHolder.connector;
		return entry == null ? null : new Connection(name, entry);
	}

	private Connections() {
	}
}
