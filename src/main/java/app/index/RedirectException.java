package app.index;

/**
 * A replication reply that carries no content but a code: 1 when the peer failed to read the
 * request (a serializer error), 0 for any other failure.
 */
public class RedirectException extends RuntimeException {

    public final int code;

    public RedirectException(int code) {
        super("redirect " + code);
        this.code = code;
    }
}
