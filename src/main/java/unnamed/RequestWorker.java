package unnamed;

import java.util.concurrent.BlockingQueue;

public class RequestWorker extends WorkerThread
{
    public final DecodeScheduler.DecodeCallback processor;

    public RequestWorker(DecodeScheduler.DecodeCallback decodecallback, BlockingQueue blockingqueue)
    {
        // Seven is the default for the second QueueWorker constructor argument.
        this(decodecallback, blockingqueue, 7);
    }

    public RequestWorker(DecodeScheduler.DecodeCallback decodecallback, BlockingQueue blockingqueue, int i)
    {
        super(blockingqueue, i);
        processor = decodecallback;
    }

    @Override
    public void execute(Task2 cancelable)
    {
        process((NamedAction)cancelable);
    }

    public void process(NamedAction tilesizecallback)
    {
        // A result for a request cancelled during createDecoder is dropped, even if null. Only a
        // live request with a null size throws.
        PageSize size = processor.createDecoder(tilesizecallback.getName(), tilesizecallback);
        if(!tilesizecallback.isCancelled())
        {
            if(size == null)
            {
                throw new NullPointerException("size is null");
            } else
            {
                tilesizecallback.measure(size);
                return;
            }
        } else
        {
            return;
        }
    }
}
