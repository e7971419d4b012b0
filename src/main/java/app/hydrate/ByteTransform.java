package app.hydrate;

/**
 * Turns a request into a reply, e.g. a domain answering a replication request.
 */
public interface ByteTransform {
    byte[] process(byte[] data);
}
