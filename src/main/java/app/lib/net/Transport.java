package app.lib.net;

import app.hydrate.ByteTransform;

/**
 * One request/reply exchange of bytes with a server: process sends data and returns the reply
 * (empty when the server has nothing to say).
 */
public interface Transport extends ByteTransform {
}
