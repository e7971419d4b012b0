package app.hydrate;

/**
 * The data failed a check (header, check word, flags): it was damaged or written by another model.
 */
public class CorruptDataException extends HydratorException {

    public CorruptDataException(String message) {
        super(message);
    }

    /**
     * For a stored session version that the registry cannot open.
     */
    public CorruptDataException(short version, boolean stored) {
        super((stored ? "stored" : "current") + " version %d unknown", version);
    }
}
