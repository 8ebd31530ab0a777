/*
 * Keeps HeapItem objects in an array-backed binary min-heap, ordered by casting each item to
 * Comparable<HeapItem>. Each item records its heap and its current index, and swap keeps that
 * index up to date, so an item can be removed from any position without searching. The size is
 * read and written through an atomic field updater.
 */
package unnamed

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

open class IndexedHeap {

    companion object {
        /**
         * The updater finds the field by the name "_size", so renaming that field or making it
         * non-volatile makes this fail at runtime.
         */
        val sizeUpdater: AtomicIntegerFieldUpdater<IndexedHeap> = AtomicIntegerFieldUpdater.newUpdater(IndexedHeap::class.java, "_size")
    }

    @Volatile
    private var _size: Int = 0
    val size: Int get() = sizeUpdater.get(this)
    fun setSize(value: Int) { sizeUpdater.set(this, value) }
    fun isEmpty(): Boolean = size == 0

    var items: Array<HeapItem?>? = null

    /**
     * Allocates four slots on first use and doubles when full. For example, with size 4 and four
     * slots, the array grows to eight before the new item is stored.
     */
    fun ensureCapacity(): Array<HeapItem?> {
        var xs = items
        if (xs == null) {
            xs = arrayOfNulls(4)
            items = xs
        } else if (size >= xs.size) {
            xs = xs.copyOf(size * 2)
            items = xs
        }
        return xs
    }

    fun enqueue(e: HeapItem) {
        e.heap = this
        val xs = ensureCapacity()
        val pos = size
        setSize(pos + 1)
        xs[pos] = e
        e.index = pos
        siftUp(pos)
    }

    fun peek(): HeapItem? = items?.get(0)
    fun peekSynchronized(): HeapItem? = synchronized(this) { peek() }

    fun pollSynchronized(): HeapItem? = synchronized(this) { if (size > 0) removeAt(0) else null }

    fun removeItem(e: HeapItem): Boolean {
        return synchronized(this) {
            if (e.heap == null) {
                false
            } else {
                removeAt(e.index)
                true
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun removeAt(pos: Int): HeapItem {
        val xs = items!!
        // After the decrement, size is the index of the last item, which is swapped into pos and
        // then moved up or down. For example, removing pos 1 from five items swaps slots 1 and 4,
        // then compares slot 1 with its parent at 0.
        setSize(size - 1)
        if (pos < size) {
            swap(pos, size)
            val p = (pos - 1) / 2
            // If parent is greater then item then sift up, otherwise go down
            if (pos > 0 && (xs[pos]!! as Comparable<HeapItem>) < xs[p]!!){
                swap(pos, p)
                siftUp(p)
            } else {
                siftDown(pos)
            }
        }
        // The removed item now sits in the vacated last slot. Clearing its heap field lets
        // removeItem reject it later, and nulling the slot makes peek return null once the heap is
        // empty.
        val result = xs[size]!!
        result.heap = null
        result.index = -1
        xs[size] = null
        return result
    }


    @Suppress("UNCHECKED_CAST")
    fun siftUp(start: Int) {
        val xs = items!!
        var pos = start
        while (pos > 0) {
            val p = (pos - 1) / 2
            if ((xs[p]!! as Comparable<HeapItem>) <= xs[pos]!!) break
            swap(pos, p)
            pos = p
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun siftDown(start: Int) {
        val xs = items!!
        var pos = start
        while (true) {
            var c = pos * 2 + 1  // Left Child
            if (c >= size) break
            if (c + 1 < size && (xs[c + 1]!! as Comparable<HeapItem>) < xs[c]!!) c++ // Choice smaller of two children
            if ((xs[pos]!! as Comparable<HeapItem>) <= xs[c]!!) break
            swap(pos, c)
            pos = c
        }
    }

    fun swap(i: Int, j: Int) {
        val xs = items!!
        val tmp = xs[i]!!
        xs[i] = xs[j]
        xs[j] = tmp
        xs[i]!!.index = i
        xs[j]!!.index = j
    }
}
