package core.app.hydrate;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Field annotations of the sync records: the kind of a field and the version it is written from.
 */
public final class Hydrate {

    private Hydrate() {
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Field {
        int kind() default 0;

        int value() default 1;
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface RefField {
        int kind() default 0;

        int value() default 1;
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Transient {
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Flag {
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Subtypes {
        Class<?>[] value();
    }
}
