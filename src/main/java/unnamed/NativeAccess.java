package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type or member that native code reaches (constructs or calls): its name and signature must stay as they are.
 */
@Retention(RetentionPolicy.CLASS)
public @interface NativeAccess {
}
