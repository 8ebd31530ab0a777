/*
 * Thin wrappers over System.arraycopy and java.util.Arrays for copying, filling, sorting and
 * boxing arrays, where Kotlin default arguments stand in for the whole array when no bounds are
 * given.
 */
package unnamed

import java.util.Arrays

fun <T> asList2(array: Array<T>) = ArrayLists.toList(array)

fun <T> copyObjectsInto(
    array: Array<T>,
    destination: Array<T>,
    destinationOffset: Int = 0,
    startIndex: Int = 0,
    endIndex: Int = array.size
): Array<T> {
    // The element count is endIndex - startIndex: startIndex 2 and endIndex 5 copy three elements
    // into destination, starting at destinationOffset.
    System.arraycopy(array, startIndex, destination, destinationOffset, endIndex - startIndex)
    return destination
}

fun copyBytesInto(
    array: ByteArray,
    destination: ByteArray,
    destinationOffset: Int = 0,
    startIndex: Int = 0,
    endIndex: Int = array.size
): ByteArray {
    System.arraycopy(array, startIndex, destination, destinationOffset, endIndex - startIndex)
    return destination
}

fun copyOfRangeBytes(array: ByteArray, fromIndex: Int, toIndex: Int): ByteArray {
    // toIndex is checked against the source size before Arrays.copyOfRange runs.
    checkCopyOfRangeIndex(toIndex, array.size)
    return Arrays.copyOfRange(array, fromIndex, toIndex)
}

fun <T> copyOfRangeObjects(array: Array<T>, fromIndex: Int, toIndex: Int): Array<T> {
    checkCopyOfRangeIndex(toIndex, array.size)
    return Arrays.copyOfRange(array, fromIndex, toIndex)
}

fun <T> fillRange(array: Array<T>, element: T, fromIndex: Int = 0, toIndex: Int = array.size) {
    Arrays.fill(array, fromIndex, toIndex, element)
}

fun <T> sortWith(array: Array<T>, comparator: Comparator<in T>) {
    // Arrays of size 0 or 1 are already ordered, so the sort call is skipped for them.
    if (array.size > 1) {
        Arrays.sort(array, comparator)
    }
}

fun toBoxedArray(array: IntArray): Array<Int> = Array(array.size) { index -> array[index] }
