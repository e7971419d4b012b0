package app.core.hydrate;

import app.hydrate.ByteTransform;

/**
 * A channel to a document on a server, as a source opens it: each transfer sends a request and
 * returns the server's reply, null when none came.
 */
public interface DataChannel extends ByteTransform {

    byte[] transfer(byte[] data);

    @Override
    default byte[] process(byte[] data) {
        return transfer(data);
    }
}
