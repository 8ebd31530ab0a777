/*
 * Worker thread that takes named actions from a shared queue, asks the decode callback for a page
 * size for each one, and passes that size back to the action.
 */
package unnamed;

import java.util.concurrent.BlockingQueue;

public class RequestWorker extends WorkerThread
{
    public final DecodeScheduler.DecodeCallback processor;

    public RequestWorker(DecodeScheduler.DecodeCallback decodeCallback, BlockingQueue queue)
    {
        // Uses a default thread priority of 7.
        this(decodeCallback, queue, 7);
    }

    public RequestWorker(DecodeScheduler.DecodeCallback decodeCallback, BlockingQueue queue, int priority)
    {
        super(queue, priority);
        processor = decodeCallback;
    }

    @Override
    public void execute(Task2 task)
    {
        process((NamedAction)task);
    }

    public void process(NamedAction action)
    {
        PageSize size = processor.createDecoder(action.getName(), action);
        // Cancellation is checked only after the callback returns, so a cancelled action drops its
        // result, even a null one, while a null for a live action is an error.
        if(!action.isCancelled())
        {
            if(size == null)
            {
                throw new NullPointerException("size is null");
            } else
            {
                action.measure(size);
                return;
            }
        } else
        {
            return;
        }
    }
}
