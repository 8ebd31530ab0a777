package unnamed

/**
 * These are shared instances, so wrap can match them by reference.
 */
@JvmField
internal val IDENTITY: (Any?) -> Any? = { it }

@JvmField
internal val EQUALS: (Any?, Any?) -> Boolean = { a, b -> a == b }

/**
 * Returns flow where all subsequent repetitions of the same value are filtered out.
 */
public fun <T> Collectable<T>.distinctUntilChanged(): Collectable<T> =
    if (this !is StateCollectable) wrap(this, IDENTITY, EQUALS) else this

/**
 * Wrapping again with the same selector and comparator instances returns the node unchanged. Equal
 * but distinct lambdas still add a layer.
 */
fun <T> wrap(
    node: Collectable<T>,
    keySelector: (T) -> Any?,
    areEquivalent: (Any?, Any?) -> Boolean
): Collectable<T> {
    /**
     * Micro-optimization for ensuring that distinctUntilChanged is idempotent
     */
    if (node is DistinctCollectable<T, *> && node.keySelector === keySelector && node.areEquivalent === areEquivalent) {
        return node
    }
    return DistinctCollectable(node, keySelector, areEquivalent)
}
