package app.core.hydrate;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Class and field annotations of the mail records: layout, element type and field order.
 */
public final class Hydration {

    private Hydration() {
    }

    public enum Level {
        Fields, Values
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Layout {
        Level level() default Level.Fields;

        int uses() default 0;
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Type {
        Class<?> value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Order {
        int value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Transient {
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Link {
    }
}
