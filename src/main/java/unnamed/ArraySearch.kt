package unnamed

/**
 * Searches an array of ints for a specified value using the binary
 * search algorithm.
 * The array must be sorted (as
 * by the [sort][java.util.Arrays.sort] method) prior to making this call.  If it
 * is not sorted, the results are undefined.  If the array contains
 * multiple elements with the specified value, there is no guarantee which
 * one will be found.
 *
 * @param key the value to be searched for
 * @param fromIndex the index of the first element (inclusive) to be
 * searched
 * @param toIndex the index of the last element (exclusive) to be searched
 * @return index of the search key, if it is contained in the array
 * within the specified range;
 * otherwise, `(-(insertion point) - 1)`.  The
 * *insertion point* is defined as the point at which the
 * key would be inserted into the array: the index of the first
 * element in the range greater than the key,
 * or `toIndex` if all
 * elements in the range are less than the specified key.  Note
 * that this guarantees that the return value will be &gt;= 0 if
 * and only if the key is found.
 */
internal fun IntArray.binarySearch(key: Int, fromIndex: Int, toIndex: Int): Int {
    var low = fromIndex
    var high = toIndex - 1

    while (low <= high) {
        // ushr(1) halves the sum as an unsigned value, so mid stays correct even when low + high
        // overflows Int.
        val mid = (low + high).ushr(1)
        val midVal = get(mid)

        if (midVal < key)
            low = mid + 1
        else if (midVal > key)
            high = mid - 1
        else
        // key found
            return mid
    }
    // low is now the insertion point, and -(low + 1) is always negative. An insertion point of 0
    // gives -1.
    return -(low + 1)  // key not found
}

internal fun SortedIndexTable.indexOfInsertion(index: Int): Int {
    // Only the first entries.size offsets are searched.
    val insIndex = offsets.binarySearch(index + 1, 0, entries.size)
    // inv() turns -(p + 1) back into p. With offsets [0, 4, 9], index 3 finds key 4 at 1, index 4
    // inserts key 5 at 2, and index 9 inserts key 10 at 3. For strictly ascending offsets, that is
    // the count of offsets not greater than index.
    return if (insIndex < 0) insIndex.inv() else insIndex
}
