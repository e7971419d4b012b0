package core.app.hydrate.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a field whose changes are tracked for the sync.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Tracked {
}
