package app.lib.hydrate;

/**
 * The other side of a sync answered outside the protocol (thrown from the handshake, which declares
 * only VersionException).
 */
@SuppressWarnings("serial")
public class SyncProtocolException extends RuntimeException {

    public SyncProtocolException(String message) {
        super(message);
    }
}
