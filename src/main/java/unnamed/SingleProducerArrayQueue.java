/*
 * Bounded lock-free queue for one producer thread and one consumer thread, stored in a
 * power-of-two ring of slots where null marks a free slot. The producer advances producerIndex and
 * the consumer advances consumerIndex, each published with lazySet; each side learns the other's
 * progress only through slot contents. producerLimit is producer-only state that caches how far
 * ahead slots are known to be free.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class SingleProducerArrayQueue extends AtomicReferenceArray implements ElementQueue {
   public static final Integer MAX_LOOKAHEAD_STEP = Integer.getInteger("jctools.spsc.max.lookahead.step", 4096);
   public final AtomicLong producerIndex = new AtomicLong();
   public long producerLimit;
   public final AtomicLong consumerIndex = new AtomicLong();
   public final int lookAheadStep;
   public final int mask;

   public SingleProducerArrayQueue(int capacity) {
      super(PowerOfTwo.roundUp(capacity));
      this.mask = this.length() - 1;
      // The look-ahead step is a quarter of the requested capacity, capped by the system property
      // with a default of 4096; capacity 100 gives a step of 25.
      this.lookAheadStep = Math.min(capacity / 4, MAX_LOOKAHEAD_STEP);
   }

   public int maskIndex(long index, int mask) {
      return (int)index & mask;
   }

   public int indexFor(long index) {
      return (int)index & this.mask;
   }

   public Object getElement(int index) {
      return this.get(index);
   }

   @Override
   public void clear() {
      do {
         if (this.poll() != null) {
            continue;
         }
      } while(!this.isEmpty());

   }

   public void setConsumerIndex(long index) {
      this.consumerIndex.lazySet(index);
   }

   public void setElement(int index, Object element) {
      this.lazySet(index, element);
   }

   public void setProducerIndex(long index) {
      this.producerIndex.lazySet(index);
   }

   @Override
   public boolean isEmpty() {
      return this.producerIndex.get() == this.consumerIndex.get();
   }

   @Override
   public boolean offer(Object element) {
      if (element == null) {
         throw new NullPointerException("Null is not a valid element");
      } else {
         int mask = this.mask;
         long producerIndex = this.producerIndex.get();
         int offset = this.maskIndex(producerIndex, mask);
         // Past the cached limit, the producer checks the slot lookAheadStep ahead. If that slot
         // is null, the slots before it are free as well, because the consumer empties slots in
         // order, so the limit moves there. Otherwise only the current slot is checked, and a full
         // slot means the queue is full.
         if (producerIndex >= this.producerLimit) {
            // Look ahead so that the free-slot check is not needed on every offer.
            long lookAheadStep = this.lookAheadStep;
            long futureProducerIndex = lookAheadStep + producerIndex;
            if (this.getElement(this.maskIndex(futureProducerIndex, mask)) == null) {
               this.producerLimit = futureProducerIndex;
            } else if (this.getElement(offset) != null) {
               return false;
            }
         }

         this.setElement(offset, element);
         this.setProducerIndex(producerIndex + 1L);
         return true;
      }
   }

   @Override
   public Object poll() {
      long consumerIndex = this.consumerIndex.get();
      int index = this.indexFor(consumerIndex);
      Object e = this.getElement(index);
      if (e == null) {
         return null;
      } else {
         // Nulling the slot frees it for the producer, whose offer tests slots for null.
         this.setConsumerIndex(consumerIndex + 1L);
         this.setElement(index, null);
         return e;
      }
   }
}
