package unnamed

/**
 * Marker for a false condition.
 */
val conditionFalse: Any = Label("CONDITION_FALSE")

/**
 * Unwraps a holder to its node, otherwise casts the value itself to a node.
 */
fun Any?.asListNode(): LockFreeListNode = ((this as? ListNodeHolder)?.node ?: this) as LockFreeListNode
