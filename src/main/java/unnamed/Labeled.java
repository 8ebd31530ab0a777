/*
 * A runtime-retained annotation that holds a name plus optional alternate names, which default to
 * none.
 */
package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Labeled {
    String value();
    String[] alternate() default {};
}
