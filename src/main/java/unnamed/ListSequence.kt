/*
 * Lets a list or varargs be iterated as a Sequence, any number of times.
 */
package unnamed

import kotlin.sequences.Sequence

class ListSequence(val items: List<Any?>) : Sequence<Any?> {
    constructor(vararg elements: Any?) : this(elements.asList())

    override fun iterator(): Iterator<Any?> = items.iterator()
}
