package lib.core.net;

import java.io.IOException;

/**
 * The server's copy of a vault does not match the vault that syncs with it.
 */
public class ServerReplicaException extends IOException {
	public ServerReplicaException(String message) {
		super(message);
	}
}
