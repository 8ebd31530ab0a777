/*
 * Returns the map's value for key and allows a stored null, but throws NoSuchElementException when
 * the key is absent.
 */
package unnamed

import java.util.NoSuchElementException

fun Map<*, *>.getOrThrow(key: Any?): Any? {
    val value = this[key]
    if (value == null && !containsKey(key)) {
        throw NoSuchElementException("Key $key is missing in the map.")
    }
    return value
}
