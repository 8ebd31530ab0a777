/*
 * Exposes an array of enum constants as a read-only list. contains and indexOf both fetch the
 * entry at the element's ordinal through I5.u and compare it with the element, so an element is
 * found only at its own ordinal. lastIndexOf returns the same result.
 */
package unnamed

import java.io.Serializable

internal class EnumEntries2<T : Enum<T>>(private val entries: Array<T>) :
    d0<T>(), oM<T>, Serializable {

    override val size: Int
        get() = entries.size

    override fun contains(element: @UnsafeVariance T): Boolean {
        return I5.u(entries, element.ordinal) == element
    }

    override fun get(index: Int): T {
        d0.a.b(index, entries.size)
        return entries[index]
    }

    override fun indexOf(element: T): Int {
        val ordinal = element.ordinal
        return if (I5.u(entries, ordinal) != element) -1 else ordinal
    }

    override fun lastIndexOf(element: T): Int =
        indexOf(element)
}
