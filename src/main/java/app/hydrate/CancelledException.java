package app.hydrate;

/**
 * Thrown by a handler to cancel a running replication; it is passed on to the caller.
 */
public class CancelledException extends RuntimeException {

    public CancelledException() {
    }

    public CancelledException(String message) {
        super(message);
    }
}
