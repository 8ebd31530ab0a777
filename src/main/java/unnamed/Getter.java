/*
 * Combines Evaluable with Kotlin's Function0 and declares get() as the value accessor.
 */
package unnamed;

import kotlin.jvm.functions.Function0;

public interface Getter<T> extends Evaluable, Function0<T> {
    T get();
}
