package app.lib.net;

/**
 * The server is busy (HTTP 503): the caller may ask again later.
 */
@SuppressWarnings("serial")
public class BusyException extends Exception {

    public BusyException(String message) {
        super(message);
    }
}
