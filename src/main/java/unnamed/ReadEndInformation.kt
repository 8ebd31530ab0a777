package unnamed

/**
 * The read-end (last page) recommendation of the opened book: pending while it is being fetched,
 * then either a last-page error or a payload whose content the end-of-read view loads.
 */
class ReadEndInformation {

    /** What the last-page request returned; content null shows nothing, empty is "no data". */
    class Payload(val content: String?)

    private var pending = true
    private var lastPageError = false
    private val readyCallbacks = mutableListOf<() -> Unit>()

    var payload: Payload? = null
        private set

    fun isPending(): Boolean = pending

    fun isLastPageError(): Boolean = lastPageError

    /** Runs [callback] once the information is no longer pending (at once if it already is). */
    fun whenReady(callback: () -> Unit) {
        if (pending) {
            readyCallbacks.add(callback)
        } else {
            callback()
        }
    }

    /** A new fetch has started: the information is pending again until [complete]. */
    fun restart() {
        pending = true
    }

    /** The fetch has ended with [content], or with an error when [error] is true. */
    fun complete(content: String?, error: Boolean) {
        payload = if (error) null else Payload(content)
        lastPageError = error
        pending = false
        val callbacks = readyCallbacks.toList()
        readyCallbacks.clear()
        callbacks.forEach { it() }
    }
}
