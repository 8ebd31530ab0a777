package unnamed

import android.os.Handler
import android.os.Looper
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.book.download.BookDownloadManager
import com.ixvano.android.danimeapp.book.download.BookDownloadManager2
import com.ixvano.android.danimeapp.component.AnimeBadgeManager
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app-wide download badge: the state that [AnimeBadgeManager] reads from the download tables,
 * for the screens, which are told through [BadgeListener] or [BadgeListener2] after each refresh.
 * Book downloads refresh it through [BookBadgeManager] and give the library badge.
 */
class BadgeHub private constructor() : BookBadgeListener {

    private val animeBadgeManager = AnimeBadgeManager()
    private val listeners = CopyOnWriteArrayList<WeakReference<Any>>()

    /** Read from the download tables at each read: the screens read it when the downloads change. */
    val badgeType: DownloadBadgeType
        get() = animeBadgeManager.getAnimeBadgeStatus(MyApplication.getInstance())

    /** Running anime downloads. */
    val downloadCount: Int
        get() = animeBadgeManager.getDownloadCount(MyApplication.getInstance())

    /** The count shown on the badge. */
    val totalCount: Int
        get() = downloadCount

    /** The library badge: running book downloads, else a failed one. */
    @Volatile
    var libraryType: DownloadBadgeType = DownloadBadgeType.NO_IMAGE
        private set

    /** Running book downloads. */
    @Volatile
    var libraryCount: Int = 0
        private set

    init {
        BookBadgeManager.INSTANCE.setBookBadgeListener(this)
    }

    fun addListener(listener: BadgeListener) = add(listener)

    fun addListener(listener: BadgeListener2) = add(listener)

    private fun add(listener: Any) {
        if (listeners.none { it.get() === listener }) listeners.add(WeakReference(listener))
    }

    fun removeListener(listener: BadgeListener) = remove(listener)

    fun removeListener(listener: BadgeListener2) = remove(listener)

    private fun remove(listener: Any) {
        listeners.removeAll { it.get() == null || it.get() === listener }
    }

    /** Reads the library badge state again and tells the listeners on the main thread. */
    fun refresh() {
        libraryCount = BookDownloadManager2.getInstance().getQueueSize()
        libraryType = when {
            libraryCount > 0 -> DownloadBadgeType.PROGRESS
            // BookDownloadManager keeps the failed ids there until they complete or are cleared.
            BookDownloadManager.instance.downloadQueue.downloadedCount() > 0 -> DownloadBadgeType.FAILURE
            else -> DownloadBadgeType.NO_IMAGE
        }
        mainHandler.post {
            listeners.forEach {
                when (val listener = it.get()) {
                    is BadgeListener -> listener.updateTotalBadge()
                    is BadgeListener2 -> { listener.refreshDownloadBadge(); listener.refreshLibraryBadge() }
                }
            }
        }
    }

    fun update() = refresh()

    /** Clears the stored badge flags and counts (logout, delete all), then refreshes. */
    fun clearAll() {
        AnimeBadgeManager.reset(MyApplication.getInstance())
        refresh()
    }

    fun clear() = clearAll()

    override fun onBadgeChanged() = refresh()

    companion object {
        private val mainHandler = Handler(Looper.getMainLooper())
        private val hub by lazy { BadgeHub() }

        @JvmStatic
        fun getInstance(): BadgeHub = hub
    }
}
