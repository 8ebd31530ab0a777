package unnamed;

import kotlin.coroutines.CoroutineContext;

/**
 * Marks any object that holds a coroutine context.
 */
public interface CoroutineScopeOwner {

  /**
   * Obtains this object's coroutine context.
   */
  public CoroutineContext getCoroutineContext();
}
