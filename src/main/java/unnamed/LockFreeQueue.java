/*
 * Queue that keeps its current LockFreeQueueCore in _cur and moves to that core's next() by
 * compare-and-set whenever the current core cannot serve a call. offer, poll and close each retry
 * in a loop after advancing. A failed compare-and-set only means another thread moved _cur first,
 * so the loop simply rereads it.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class LockFreeQueue {

  public static final AtomicReferenceFieldUpdater<LockFreeQueue, Object> UPDATER =
      AtomicReferenceFieldUpdater.newUpdater(LockFreeQueue.class, Object.class, "_cur");

  private volatile Object _cur;

  public LockFreeQueue(boolean singleProcessor) {
    // The first core starts with room for 8 elements and receives the singleProcessor flag.
    _cur = new LockFreeQueueCore(8, singleProcessor);
  }

  public final boolean offer(Object element) {
    while (true) {
      LockFreeQueueCore curr = (LockFreeQueueCore) UPDATER.get(this);
      // Result 0 means added and 2 means rejected, so offer returns false; only 1 leads to another
      // attempt.
      switch (curr.addLast(element)) {
        case 0:
          return true;
        case 1:
          // move on to the next core and retry
          UPDATER.compareAndSet(this, curr, curr.next());
          break;
        case 2:
          return false;
      }
    }
  }

  public final Object poll() {
    AtomicReferenceFieldUpdater<LockFreeQueue, Object> updater = UPDATER;
    while (true) {
      LockFreeQueueCore curr = (LockFreeQueueCore) updater.get(this);
      Object result = curr.removeFirstOrNull();
      if (result != LockFreeQueueCore.REMOVE_FROZEN)
        return result; // We got the value
      // the current core is frozen; retry on the next one
      updater.compareAndSet(this, curr, curr.next());
    }
  }

  public final void close() {
    while (true) {
      LockFreeQueueCore cur = (LockFreeQueueCore) UPDATER.get(this);
      // Returns once a core reports itself closed; otherwise advances to the next core and tries
      // again.
      if (cur.close()) {
        return;
      }
      Object next = cur.next();
      UPDATER.compareAndSet(this, cur, next);
    }
  }

  public final int size() {
    // Counts only the current core.
    LockFreeQueueCore cur = (LockFreeQueueCore) UPDATER.get(this);
    return cur.size();
  }
}
