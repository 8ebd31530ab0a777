/*
 * Runs tile tasks on a worker thread. Each task draws into a square ARGB_8888 bitmap reused from a
 * queue kept per tile size in the shared map passed in. renderTask finds or creates the queue,
 * takes or creates a bitmap, and clears it to transparent. It then hands the bitmap to the
 * listener, and either returns it at once for a cancelled task or prepares it and starts the
 * decode.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Renders tiles into bitmaps taken from per-size pools.
 */
public class BitmapPoolRenderer extends WorkerThread {

  public BitmapPoolRenderer(DecodeScheduler.DecodeCallback listener,
      BlockingQueue taskDispatchQueue,
      ConcurrentHashMap pools) {
    // Passes 10 as the throttle when none is given.
    this(listener, taskDispatchQueue, pools, 10);
  }

  public BitmapPoolRenderer(DecodeScheduler.DecodeCallback listener,
      BlockingQueue taskDispatchQueue,
      ConcurrentHashMap pools,
      int throttle) {
    super(taskDispatchQueue, throttle);
    this.listener = listener;
    this.pools = pools;
  }

  public static Bitmap createBitmap(int size) {
    return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
  }

  public static void offerBitmap(Queue pool, Bitmap bitmap) {
    pool.add(bitmap);
  }

  @Override public void execute(Task2 task) {
    // Any task handed here must be a TileTask, or the cast throws ClassCastException.
    renderTask((TileTask) task);
  }

  public void renderTask(TileTask task) {
    Tile tileRequest = task.getTile();
    Queue<Bitmap> bitmapQueue = poolFor(tileRequest.size);
    Bitmap backedBitmap = acquireBitmap(bitmapQueue, tileRequest.size);
    new Canvas(backedBitmap).drawColor(0, PorterDuff.Mode.CLEAR);
    listener.onDecoded(tileRequest.key, tileRequest.rect, tileRequest.textureRect, backedBitmap, tileRequest.isBase,
        task);
    // A cancelled task skips prepare and decode, and its bitmap returns to the pool immediately,
    // although the listener has already been called with it.
    if (task.isCancelled()) {
      bitmapQueue.add(backedBitmap);
      return;
    }

    BitmapUtils.prepare(backedBitmap, tileRequest.textureRect);
    // the bitmap goes back to its pool once the task releases it
    task.decode(backedBitmap, () -> offerBitmap(bitmapQueue, backedBitmap));
  }

  public final DecodeScheduler.DecodeCallback listener;
  public final ConcurrentHashMap pools;

  public final Queue<Bitmap> poolFor(int size) {
    Queue<Bitmap> pool = (Queue) pools.get(size);
    if (pool != null) return pool;
    pool = new ConcurrentLinkedQueue<>();
    // putIfAbsent settles a race between threads creating the same size: the loser returns the
    // queue already stored, so each size ends up with one pool.
    Queue<Bitmap> old = (Queue<Bitmap>) pools.putIfAbsent(size, pool);
    return old != null ? old : pool;
  }

  public final Bitmap acquireBitmap(Queue<Bitmap> pool, int size) {
    Bitmap bitmap = pool.poll();
    return bitmap != null ? bitmap : createBitmap(size);
  }
}
