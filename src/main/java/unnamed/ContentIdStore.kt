/*
 * Keeps two independent lists of content ids, cached and downloaded, each guarded by its own
 * ReentrantLock so work on one list never waits on the other. Every method takes the matching
 * lock, touches the list and releases the lock in finally, so an exception inside cannot leave it
 * held.
 */
package unnamed

import java.util.concurrent.locks.ReentrantLock

class ContentIdStore {
    private val cachedLock = ReentrantLock()
    private val downloadedLock = ReentrantLock()
    private var cachedIds = mutableListOf<String>()
    private var downloadedIds = mutableListOf<String>()

    fun clearDownloaded() {
        val lock = downloadedLock
        lock.lock()
        try {
            downloadedIds.clear()
        } finally {
            lock.unlock()
        }
    }

    fun downloadedCount(): Int {
        val lock = downloadedLock
        lock.lock()
        try {
            return downloadedIds.size
        } finally {
            lock.unlock()
        }
    }

    fun cachedCount(): Int {
        val lock = cachedLock
        lock.lock()
        try {
            return cachedIds.size
        } finally {
            lock.unlock()
        }
    }

    fun removeDownloaded(contentId: String) {
        val lock = downloadedLock
        lock.lock()
        try {
            if (downloadedIds.contains(contentId)) {
                downloadedIds.remove(contentId)
            }
        } finally {
            lock.unlock()
        }
    }

    fun removeCached(contentId: String) {
        val lock = cachedLock
        lock.lock()
        try {
            if (cachedIds.contains(contentId)) {
                cachedIds.remove(contentId)
            }
        } finally {
            lock.unlock()
        }
    }

    fun addDownloaded(contentId: String) {
        val lock = downloadedLock
        lock.lock()
        try {
            // Downloaded ids stay unique: adding an id that is already present does nothing, so
            // downloadedCount counts distinct ids.
            if (!downloadedIds.contains(contentId)) {
                downloadedIds.add(contentId)
            }
        } finally {
            lock.unlock()
        }
    }

    fun addCached(contentId: String) {
        val lock = cachedLock
        lock.lock()
        try {
            // There is no presence check here, so adding the same id twice stores it twice and
            // cachedCount reports 2. One removeCached call then drops only the first copy.
            cachedIds.add(contentId)
        } finally {
            lock.unlock()
        }
    }
}
