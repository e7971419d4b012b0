package app.core.hydrate;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Class and field annotations of the key records: schema, order and lazily loaded fields.
 */
public final class Meta {

    private Meta() {
    }

    public enum Level {
        Fields, Values
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Schema {
        Level level() default Level.Fields;

        int uses() default 0;
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Persistent {
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Order {
        int value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface TypeId {
        int value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Lazy {
    }
}
