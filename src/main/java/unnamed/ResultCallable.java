/*
 * Narrows Callable so that call declares no checked exceptions.
 */
package unnamed;

import java.util.concurrent.Callable;

public interface ResultCallable extends Callable {
   @Override
   Object call();
}
