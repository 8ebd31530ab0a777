/*
 * Continuation singleton that runs in the empty coroutine context and ignores any result passed to
 * resumeWith.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

public final class EmptyContinuation implements Continuation
{
   public static final EmptyContinuation INSTANCE = new EmptyContinuation();
   public static final CoroutineContext EMPTY_CONTEXT = EmptyCoroutineContext.INSTANCE;
   
   @Override
   public CoroutineContext getContext()
   {
      return EMPTY_CONTEXT;
   }
   
   @Override
   public void resumeWith( Object result )
   {
   }
}
