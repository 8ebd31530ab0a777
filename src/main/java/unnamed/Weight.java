package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotates a weight value.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Weight {
    /** The weight. */
    double value();
}
