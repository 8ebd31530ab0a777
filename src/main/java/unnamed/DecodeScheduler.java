/*
 * Routes decode work to worker threads through three queues. NamedAction requests go to a FIFO
 * submit queue, and each TileTask goes to the high- or low-priority queue by its params'
 * highPriority flag. start fills the workers array, sized once from config.getThreadCount(), with
 * request workers first, then high- and then low-priority BitmapPoolRenderers that share the
 * inFlight map. shutdown quits each started worker and clears inFlight, and start calls it first
 * so a restart replaces the old workers.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

public class DecodeScheduler {

    public static class PriorityComparator implements Comparator {

        /**
         * Orders by priority, lower values first, and breaks ties by submission sequence. For
         * example, equal priorities with sequences 7 and 3 give 4, so sequence 3 is taken before
         * 7.
         */
        public int compareTasks(TileTask lhs, TileTask rhs) {
            int vDiff;
            if (0 != (vDiff = lhs.getPriority() - rhs.getPriority())) {
                return vDiff;
            } else {
                return (int)(lhs.getSequence() - rhs.getSequence());
            }
        }

        // Needed for PriorityBlockingQueue
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareTasks((TileTask)lhs, (TileTask)rhs);
        }
    }

    public interface DecodeCallback {
        PageSize createDecoder(String fileName, CancelToken cancelToken);

        void onDecoded(String path,
                              Rect tileRect,
                              Rect sliceRect,
                              Bitmap bitmap,
                              boolean markAsError,
                              CancelToken cancelToken);
    }

    public final BlockingQueue submitQueue;
    public final BlockingQueue highPriorityQueue;
    public final BlockingQueue lowPriorityQueue;
    public final WorkerThread[] workers;
    public final DecodeCallback decoder;
    public final ConcurrentHashMap inFlight;
    public final DecodeConfig config;

    public DecodeScheduler(DecodeCallback decoder, DecodeConfig config) {
        if( decoder == null ) throw new IllegalArgumentException();
        this.decoder = decoder;
        this.config = config;
        submitQueue=new LinkedBlockingQueue();
        highPriorityQueue=new PriorityBlockingQueue(32, new PriorityComparator());
        lowPriorityQueue=new PriorityBlockingQueue(512, new PriorityComparator());
        // The three per-kind thread counts used in start must add up to no more than this length.
        workers = new WorkerThread[config.getThreadCount()];
        inFlight=new ConcurrentHashMap();
    }

    public void enqueueRequest(NamedAction req){
        submitQueue.add(req);
    }

    public void enqueue(TileTask req) {
        if (req.getParams().highPriority) {
            highPriorityQueue.add(req);
        } else {
            lowPriorityQueue.add(req);
        }
    }

    public void start() {
        shutdown();
        // end accumulates, so each loop continues from the slot where the previous one stopped;
        // counts 1, 2 and 3 fill slot 0, slots 1–2 and slots 3–5.
        int i = 0, end;

        for (end = config.getRequestThreadCount(); i < end; i++) {
            workers[i] = new RequestWorker(decoder, submitQueue);
            workers[i].start();
        }

        for (end += config.getHighPriorityThreadCount(); i < end; i++) {
            workers[i] = new BitmapPoolRenderer(decoder, highPriorityQueue, inFlight, 8);
            workers[i].start();
        }

        for (end += config.getLowPriorityThreadCount(); i < end; i++) {
            workers[i] = new BitmapPoolRenderer(decoder, lowPriorityQueue, inFlight);
            workers[i].start();
        }

    }

    public void shutdown() {
        for (WorkerThread worker : workers) {
            if (null != worker) {
                worker.quit();
            }
        }
        this.inFlight.clear();
    }
}
