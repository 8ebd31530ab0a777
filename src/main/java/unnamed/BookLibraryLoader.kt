package unnamed

import com.ixvano.android.danimeapp.book.library.BookLibrary2
import com.ixvano.android.danimeapp.book.library.BookLibraryInfoResult
import com.ixvano.android.danimeapp.book.library.LibraryUpdateInfo
import com.ixvano.android.danimeapp.book.library.ReloadIntervalChecker
import java.lang.ref.WeakReference

/**
 * Syncs the library from the server into the local database, page by page, once per process (and
 * again after the book data was deleted) and only when ReloadIntervalChecker finds the last sync
 * old enough; then tells [callback].
 */
class BookLibraryLoader private constructor() {
    /** A screen that registers once the sync has ended is shown the local library at once. */
    var callback: WeakReference<LibraryListener>? = null
        set(value) {
            field = value
            if (isLoaded && !syncing) value?.get()?.onRefresh()
        }

    private var syncing = false

    var isLoaded = false

    companion object {
        private val instance = BookLibraryLoader()

        @JvmStatic
        fun getInstance(): BookLibraryLoader = instance
    }

    fun load() {
        isLoaded = true
        syncing = true
        if (!ReloadIntervalChecker.getInstance().isReloadRequired()) {
            syncing = false
            callback?.get()?.onRefresh()
            return
        }
        AsyncRunner().execute { loadPage(null, null) }
    }

    private fun loadPage(option: ProgressLoader.ProgressInfo?, updateDate: LibraryUpdateInfo?) {
        BookLibrary2.fetchLibraryWithUpdate(option, updateDate, { serverInfo, date ->
            BookLibrary2.syncLibrary(serverInfo, date, { onPageSynced(serverInfo, date) }, ::onFailed)
        }, ::onFailed)
    }

    private fun onPageSynced(serverInfo: BookLibraryInfoResult, updateDate: LibraryUpdateInfo) {
        if (!serverInfo.progressInfo.isCompleted) {
            loadPage(serverInfo.progressInfo, updateDate)
            return
        }
        ReloadIntervalChecker.getInstance().saveLastUpdateTime()
        syncing = false
        callback?.get()?.onRefresh()
    }

    private fun onFailed(error: DaniMeError) {
        // A later screen start tries the sync again.
        isLoaded = false
        syncing = false
        callback?.get()?.onError(error)
    }
}
