package core.app.hydrate.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names the class of the reference record that stands for the annotated class.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Link {
    Class<?> value();
}
