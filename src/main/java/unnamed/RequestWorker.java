package unnamed;

import java.util.concurrent.BlockingQueue;

public class RequestWorker extends QueueWorker
{
    public final TileScheduler.DecodeCallback processor;

    public RequestWorker(TileScheduler.DecodeCallback decodecallback, BlockingQueue blockingqueue)
    {
        // Seven is the default for the second QueueWorker constructor argument.
        this(decodecallback, blockingqueue, 7);
    }

    public RequestWorker(TileScheduler.DecodeCallback decodecallback, BlockingQueue blockingqueue, int i)
    {
        super(blockingqueue, i);
        processor = decodecallback;
    }

    @Override
    public void handle(Cancelable cancelable)
    {
        process((TileSizeCallback)cancelable);
    }

    public void process(TileSizeCallback tilesizecallback)
    {
        // A result for a request cancelled during createDecoder is dropped, even if null. Only a
        // live request with a null size throws.
        Dimension size = processor.createDecoder(tilesizecallback.getSource(), new TileSizeCallbackWrapper(tilesizecallback));
        if(!tilesizecallback.isCanceled())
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
