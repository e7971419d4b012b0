package app.hydrate;

import java.util.IllegalFormatException;

/**
 * Thrown when a record cannot be written or read: no serializer for a type or key, or data that
 * does not fit the registered types. The message takes String.format arguments.
 */
public class HydratorException extends RuntimeException {

    public HydratorException(String message, Object... args) {
        super(format(message, args));
    }

    public HydratorException(String message, Throwable cause) {
        super(message, cause);
    }

    private static String format(String message, Object... args) {
        if (message == null || args == null || args.length == 0)
            return message;
        try {
            return String.format(message, args);
        } catch (IllegalFormatException ex) {
            StringBuilder sb = new StringBuilder(message);
            for (Object arg : args)
                sb.append(' ').append(arg);
            return sb.toString();
        }
    }
}
