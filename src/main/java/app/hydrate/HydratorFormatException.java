package app.hydrate;

/**
 * The stored data names a model, key or layout that this registry does not know.
 */
public class HydratorFormatException extends HydratorException {

    public HydratorFormatException(String message, Object... args) {
        super(message, args);
    }
}
