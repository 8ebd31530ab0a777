/*
 * Lets coroutine-style code wait for a Google Play services Task. A task that is already complete
 * is answered at once: its result is returned, its exception rethrown, or a CancellationException
 * thrown if it was cancelled. Otherwise a cancellable continuation wraps the caller's
 * continuation, and a completion listener resumes it with the result or the failure, or cancels
 * it. An optional CancellationTokenSource is cancelled when that waiting continuation is
 * cancelled.
 */
package unnamed;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public abstract class TaskAwaiter
{

    public static final Object await(Task task, Continuation nc)
    {
        // Passes no token source, so no cancellation handler is installed.
        return awaitWithCancellation(task, null, nc);
    }

    public static final Object awaitWithCancellation(final Task task, final CancellationTokenSource source, Continuation nc)
    {
        final TaskQueue continuation;
        AwaitContinuation cont;
        Object o;
        if(!task.isComplete())
        {
            cont = new AwaitContinuation(ContinuationWrapper.intercepted(nc), 1);
            continuation = cont;
            cont.initCancellability();
            // The exception is checked before the cancelled flag, so a task that holds an
            // exception always resumes as a failure.
            task.addOnCompleteListener(DirectExecutor.INSTANCE, new OnCompleteListener() {

                @Override
                public final void onComplete(Task task1)
                {
                    Exception exception = task1.getException();
                    if(exception == null)
                    {
                        if(task1.isCanceled())
                        {
                            TaskQueue.Companion.cancel(continuation, null, 1, null);
                        } else
                        {
                            Continuation continuation1 = continuation;
                            Result.Companion companion = Result.Companion;
                            continuation1.resumeWith(Result.unwrapValue(task1.getResult()));
                        }
                    } else
                    {
                        Continuation continuation2 = continuation;
                        Result.Companion companion1 = Result.Companion;
                        continuation2.resumeWith(Result.unwrapValue(ResultKt.failure(exception)));
                    }
                }
            });
            if(source != null)
            {
                // Cancels the token source when the waiting coroutine is cancelled.
                final class CancelSourceHandler extends ArityLambda implements Function1 {

                    CancelSourceHandler()
                    {
                        super(1);
                    }

                    @Override
                    public Object invoke(Object obj)
                    {
                        invoke((Throwable)obj);
                        return Unit.INSTANCE;
                    }

                    public final void invoke(Throwable throwable)
                    {
                        source.cancel();
                    }
                }
                cont.invokeOnCancellation(new CancelSourceHandler());
            }
            // When the returned value is the suspension marker, the debug probe records the
            // suspension; the same value is returned to the caller either way.
            o = cont.getResult();
            if(o == CoroutineIntrinsics.coroutineSuspended())
            {
                DebugProbes.probeCoroutineSuspended(nc);
            }
            return o;
        }
        o = task.getException();
        if(o != null)
        {
            // A failed task throws its own exception unwrapped, even when that exception is
            // checked.
            throw rethrow((Throwable)o);
        }
        if(task.isCanceled())
        {
            throw new CancellationException((new StringBuilder()).append("Task ").append(task).append(" was cancelled normally.").toString());
        } else
        {
            return task.getResult();
        }
    }

    // Throws the given throwable without declaring it, even when it is checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T
    {
        throw (T) e;
    }
}
