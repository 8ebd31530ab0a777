/*
 * Resumes a coroutine continuation with a result by dispatching it, queueing it on the thread's
 * event loop, or running it in place, depending on the dispatcher and the loop state. A run in
 * place increments the loop's use count, checks the parent job for cancellation, swaps the thread
 * context around the resume, drains queued unconfined tasks, and decrements the count again on
 * every exit path.
 */
package unnamed;

import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;

public abstract class ContinuationUtilsKt {

  /**
   * Shared sentinel Label instances; getUndefinedMarker returns this same UNDEFINED object on each
   * call.
   */
  public static final Label UNDEFINED_MARKER = new Label("UNDEFINED");

  public static final Label REUSABLE_CLAIMED_MARKER = new Label("REUSABLE_CLAIMED");

  public static final Label getUndefinedMarker() {
    return UNDEFINED_MARKER;
  }

  public static final void resumeCancellableWith(
          Continuation continuation,
          Object result,
          Function1 onCancellation) {
    if (continuation instanceof DispatchingContinuation) {
      DispatchingContinuation dispatched = (DispatchingContinuation) continuation;
      // Combines the result and the cancellation callback into the state that is stored when the
      // resume is deferred.
      Object state = CompletionStates.toState(result, onCancellation);
      // When the dispatcher needs a dispatch, the state and mode 1 are stored first so the
      // dispatched task resumes with them.
      if (dispatched.dispatcher.isDispatchNeeded(dispatched.getContext())) {
        dispatched.state = state;
        dispatched.resumeMode = 1;
        dispatched.dispatcher.dispatch(dispatched.getContext(), dispatched);
      } else {
        QM_placeholder_guard:
        {
        }
        EventLoop eventLoop = EventLoopHolder.INSTANCE.getOrCreateEventLoop();
        // If an unconfined loop is already running on this thread, the resume is queued on it
        // rather than run nested inside the current one.
        if (eventLoop.isUnconfinedLoopActive()) {
          dispatched.state = state;
          dispatched.resumeMode = 1;
          eventLoop.dispatchUnconfined(dispatched);
        } else {
          eventLoop.incrementUseCount(true);
          try {
            ParentContext job = (ParentContext) dispatched.getContext().get(ParentContext.KEY);
            // A parent job that is no longer active turns the resume into a failure carrying its
            // cancellation cause, after cancelCompletedResult has been given the stored state.
            if (job != null && !job.isActive()) {
              CancellationException cause = job.getCancellationException();
              dispatched.cancelCompletedResult(state, cause);
              Result.Companion companion = Result.Companion;
              dispatched.resumeWith(Result.constructor_impl(ResultKt.createFailure(cause)));
            } else {
              Continuation user = dispatched.continuation;
              Object value = dispatched.countOrElement;
              CoroutineContext context = user.getContext();
              // Installs the continuation's thread context elements and keeps the old values for
              // the finally block to restore.
              Object oldValue = ThreadContextKt.prepareThreadContext(context, value);
              UndispatchedCoroutine undispatched = oldValue != ThreadContextKt.NO_THREAD_ELEMENTS
                  ? UndispatchedUtil.updateUndispatchedCompletion(user, context, oldValue)
                  : null;

              try {
                dispatched.continuation.resumeWith(result);
                Unit unit = Unit.INSTANCE;
              } finally {
                // Restores the old context unless an UndispatchedCoroutine reports through
                // clearThreadContext that it must be kept.
                if (undispatched == null || undispatched.clearThreadContext()) {
                  ThreadContextKt.updateThreadContext(context, oldValue);
                }
              }
            }
            // Run the unconfined tasks queued meanwhile
            while (eventLoop.processUnconfinedEvent()) {
            }
          } catch (Throwable e) {
            try {
              dispatched.handleFatalException(e, null);
            } catch (Throwable fatal) {
              // Decrements before rethrowing, so a fatal error still leaves the use count
              // balanced.
              eventLoop.decrementUseCount(true);
              throw fatal;
            }
          }
          eventLoop.decrementUseCount(true);
        }
      }
    } else {
      // A continuation without a dispatcher is resumed directly on the calling thread.
      continuation.resumeWith(result);
    }
  }

  /**
   * The 2 bit of mask drops onCancellation, and marker is ignored. Example: mask 2 passes null,
   * while mask 1 keeps the callback.
   */
  public static void resumeCancellableWithDefault(
          Continuation continuation,
          Object result,
          Function1 onCancellation,
          int mask,
          Object marker
  ) {
    resumeCancellableWith(continuation, result, (mask & 2) != 0 ? null : onCancellation);
  }
}
