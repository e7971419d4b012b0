package util.core;

/**
 * Error while reading or seeking a stream; a cause from below is kept as the cause.
 */
public class StreamException extends Exception {

    public StreamException() {
        super();
    }

    public StreamException(String message) {
        super(message);
    }

    public StreamException(Throwable cause) {
        super(cause);
    }

    public StreamException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The exception itself when it is one, else a StreamException around it. */
    public static StreamException wrap(Throwable e) {
        return e instanceof StreamException ? (StreamException) e : new StreamException(e);
    }
}
