/*
 * Reuses PooledItem objects: get takes one from a queue holding at most 20, or calls create when
 * the queue is empty, and release returns items until the queue is full.
 */
package unnamed;

import java.util.Queue;

/**
 * 对象重用池
 */
public abstract class ObjectPool {
    private static final int MAX_POOL_SIZE = 20;

    public final Queue queue = PoolQueues.newQueue(MAX_POOL_SIZE);

    public ObjectPool() {
    }

    public PooledItem get() {
        PooledItem object = (PooledItem) queue.poll();
        if (null == object) {
            object = create();
        }
        return object;
    }

    public void release(PooledItem object) {
        int size = queue.size();
        // With 20 items already queued, a released object is dropped instead of stored.
        if (size < MAX_POOL_SIZE) {
            queue.offer(object);
        }
    }

    public abstract PooledItem create();
}
