package lib.core.util;

/**
 * The sync server the app uses when a caller names none; the app sets it from its settings.
 */
public final class ServerConfig {
	public static String host;

	private ServerConfig() {
	}
}
