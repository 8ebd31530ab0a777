/*
 * Wraps a continuation under a supplied coroutine context. Resuming goes straight to the wrapped
 * continuation, while getContext reports the given context rather than the wrapped one's.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;

public final class ContinuationDelegate implements Continuation, StackFrame {
  public final Continuation continuation;
  public final CoroutineContext context;

  public ContinuationDelegate(Continuation continuation, CoroutineContext context) {
    this.continuation = continuation;
    this.context = context;
  }

  @Override
  public StackFrame getCallerFrame() {
    // Links the stack chain only when the wrapped continuation is itself a StackFrame.
    return continuation instanceof StackFrame ? (StackFrame)continuation : null;
  }

  @Override
  public CoroutineContext getContext() {
    return context;
  }

  @Override
  public void resumeWith(Object result) {
    continuation.resumeWith(result);
  }
}
