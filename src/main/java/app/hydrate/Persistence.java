package app.hydrate;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Field annotation of the profile records: Link marks a field that refers to another stream.
 */
public final class Persistence {

    private Persistence() {
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Link {
    }
}
