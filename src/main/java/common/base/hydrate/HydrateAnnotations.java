package common.base.hydrate;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Field annotations of the handler records: Link and Hold name the kind of reference a field holds.
 */
public final class HydrateAnnotations {

    private HydrateAnnotations() {
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Link {
        int kind() default 0;

        int value() default 1;
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Hold {
        int kind() default 0;

        int value() default 1;
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Transient {
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Derived {
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Version {
        int value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Subtypes {
        Class<?>[] value();
    }
}
