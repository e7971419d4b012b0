package core.app.hydrate.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A use (1 storage, 2 and up replication kinds) in which the annotated field is written.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Mode {
    int value() default 1;
}
