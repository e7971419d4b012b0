package app.lib.hydrate;

import java.io.IOException;

/**
 * The other side of a sync answered outside the protocol.
 */
@SuppressWarnings("serial")
public class SyncProtocolException extends IOException {

    public SyncProtocolException(String message) {
        super(message);
    }
}
