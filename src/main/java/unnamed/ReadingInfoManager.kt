package unnamed

import java.util.concurrent.ConcurrentHashMap

/**
 * The books whose reading position the server changed (told by the library sync) since they were
 * last opened.
 */
class ReadingInfoManager private constructor() {

    private val changedContentIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun onPositionChanged(contentId: String) {
        changedContentIds.add(contentId)
    }

    /** The book is being opened with fresh reading info. */
    fun clearCache(contentId: String) {
        changedContentIds.remove(contentId)
    }

    companion object {
        private val instance = ReadingInfoManager()

        @JvmStatic
        fun getInstance(): ReadingInfoManager = instance
    }
}
