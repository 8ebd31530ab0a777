package unnamed

import kotlin.sequences.Sequence

class ListSequence(val items: List<SequenceItem>) : Sequence<SequenceItem> {
    constructor(vararg elements: SequenceItem) : this(ListUtils.asList(elements))

    /**
     * Each call returns a fresh iterator over items, so this sequence can be iterated more than
     * once.
     */
    override fun iterator(): Iterator<SequenceItem> = items.iterator()
}
