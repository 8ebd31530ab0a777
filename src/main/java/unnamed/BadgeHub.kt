package unnamed

import android.os.Handler
import android.os.Looper
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.component.AnimeBadgeManager
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app-wide download badge: the state that [AnimeBadgeManager] reads from the download tables,
 * kept for the screens, which are told through [BadgeListener] after each refresh. Book downloads
 * refresh it through [BookBadgeManager].
 */
class BadgeHub private constructor() : BookBadgeListener {

    private val animeBadgeManager = AnimeBadgeManager()
    private val listeners = CopyOnWriteArrayList<WeakReference<BadgeListener>>()

    @Volatile
    var badgeType: DownloadBadgeType = DownloadBadgeType.NO_IMAGE
        private set

    /** Running anime downloads. */
    @Volatile
    var downloadCount: Int = 0
        private set

    /** The count shown on the badge. */
    val totalCount: Int
        get() = downloadCount

    init {
        BookBadgeManager.INSTANCE.setBookBadgeListener(this)
    }

    fun addListener(listener: BadgeListener) {
        if (listeners.none { it.get() === listener }) listeners.add(WeakReference(listener))
    }

    fun removeListener(listener: BadgeListener) {
        listeners.removeAll { it.get() == null || it.get() === listener }
    }

    /** Reads the badge state again and tells the listeners on the main thread. */
    fun refresh() {
        val context = MyApplication.getInstance()
        badgeType = animeBadgeManager.getAnimeBadgeStatus(context)
        downloadCount = animeBadgeManager.getDownloadCount(context)
        mainHandler.post {
            listeners.forEach { it.get()?.updateTotalBadge() }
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
