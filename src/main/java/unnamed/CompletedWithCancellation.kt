package unnamed

/**
 * A result paired with the handler to invoke if the operation is cancelled.
 */
data class CompletedWithCancellation(
    @JvmField val result: Any?, // A completed result
    @JvmField val onCancellation: (cause: Throwable) -> Unit
)
