/*
 * A growable array of object slots backed by an AtomicReferenceArray that is held in a volatile
 * field. Reads past the end yield null, and a write past the end replaces the backing array with a
 * larger copy.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.NotNull;

public final class AtomicArray {
   @NotNull
   private volatile AtomicReferenceArray<Object> array;

   public final int size() {
      return array.length();
   }

   public final Object get(int i) {
      AtomicReferenceArray<Object> arr = this.array;
      // An index at or beyond the current length returns null instead of throwing; a negative
      // index still reaches AtomicReferenceArray.get.
      return i < arr.length() ? arr.get(i) : null;
   }

   public final void set(int i, Object item) {
      AtomicReferenceArray<Object> curArray = this.array;
      int curSize = curArray.length();
      if (i < curSize) {
         curArray.set(i, item);
      } else {
         // The new capacity is the larger of i + 1 and double the current size; for example size 4
         // with index 5 gives 8, and index 10 gives 11.
         AtomicReferenceArray<Object> newArray = new AtomicReferenceArray<Object>(kotlin.ranges.RangesKt.coerceAtLeast(i + 1, curSize * 2));
         // Copy the old values.
         for (int idx = 0; idx < curSize; idx++) {
            newArray.set(idx, curArray.get(idx));
         }
         newArray.set(i, item);
         // The field is assigned only after the copy and the new item are in place, so readers
         // that load the new array also see those values.
         array = newArray;
      }
   }

   public AtomicArray(int size) {
      array = new AtomicReferenceArray<Object>(size);
   }
}
