/*
 * Ties a coroutine frame's context to EmptyCoroutineContext: the constructor rejects any non-null
 * completion with a different context, and getContext always returns the empty context.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import org.jetbrains.annotations.NotNull;

public abstract class BaseContinuation extends AbstractCoroutineFrame {
   public BaseContinuation(CoroutineFrame completion) {
      super(completion);
      if (completion != null && completion.getContext() != EmptyCoroutineContext.INSTANCE) {
         throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext");
      }
   }

   @Override
   @NotNull
   public CoroutineContext getContext() {
      return EmptyCoroutineContext.INSTANCE;
   }
}
