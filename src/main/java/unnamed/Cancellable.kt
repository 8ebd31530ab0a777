package unnamed

/** Told when a download that it asked to cancel has been cancelled. */
interface Cancellable {
    fun cancelCompleted()
}
