package unnamed

/**
 * Remembers whether UserInfo has asked the store page for fresh account values (refresh) and has
 * not yet received them (clear, on update or when the screen stops).
 */
class InfoCache {
    var isRefreshRequested = false
        private set

    fun refresh() {
        isRefreshRequested = true
    }

    fun clear() {
        isRefreshRequested = false
    }
}
