package app.hydrate;

/**
 * A cipher step that cannot run: a locked key, a wrong key or damaged data.
 */
@SuppressWarnings("serial")
public class CipherException extends RuntimeException {

    public CipherException(String message) {
        super(message);
    }
}
