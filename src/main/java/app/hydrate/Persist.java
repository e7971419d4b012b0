package app.hydrate;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The persistence annotations. On a class, level and uses tell how its streams are written; the
 * nested annotations mark fields. Fields marked Transient or Skip are not written.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Persist {

    Level level() default Level.Fields;

    int uses() default 0;

    enum Level {
        Fields, Values
    }

    @Retention(RetentionPolicy.RUNTIME)
    @interface Field {
        int value() default 1;

        int kind() default 0;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @interface Fields {
        Field[] value();
    }

    /** The version from which a field is written. */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Version {
        int value() default 1;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @interface Since {
        int value();
    }

    /** The reference depth up to which a linked stream is carried along in a replication. */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Depth {
        int value() default 1;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @interface Group {
        Version[] value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @interface Optional {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @interface Transient {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @interface Skip {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @interface Persisted {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @interface Embedded {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @interface Types {
        Class<?>[] value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @interface SubClasses {
        Class<?>[] value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @interface Stored {
        Level level() default Level.Fields;

        int uses() default 0;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @interface Holder {
        Class<?> value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @interface Slots {
        Slot[] value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @interface Slot {
        int value() default 1;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @interface Extra {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @interface ElementClass {
        Class<?> value();
    }
}
