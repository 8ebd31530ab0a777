package unnamed

import com.ixvano.android.danimeapp.book.download.DeletableContent
import com.ixvano.android.danimeapp.log.Log

/**
 * Archives volumes: asks the server (BookArchiveLoader), then deletes their downloads and rows.
 * The library sync uses the local deletions alone for volumes the server reports archived.
 */
class BookArchiveManager(private val contents: List<ContentInfo2> = emptyList()) {
    private var loader: BookArchiveLoader? = null

    var state: DownloadStatus2 = DownloadStatus2.START
        private set

    fun archive(successCallback: ArchiveCallback, cancelCallback: ArchiveCallback, errorCallback: ArchiveErrorCallback) {
        state = DownloadStatus2.REQUEST_TO_SERVER
        val request = ArchiveRequestBody(contents.map { it.paidVolumeId })
        BookArchiveLoader().also { loader = it }.fetchArchive(request, {
            state = DownloadStatus2.ARCHIVE_DATA
            deleteArchived()
            deleteTitles(contents.map { it.titleId }.distinct())
            state = DownloadStatus2.END
            successCallback()
        }, {
            state = DownloadStatus2.END
            cancelCallback()
        }, { error ->
            state = DownloadStatus2.END
            errorCallback(error)
        })
    }

    fun cancel() {
        loader?.cancel()
    }

    /** Deletes the downloaded files and the book_contents rows of the volumes. */
    fun deleteArchived() {
        if (contents.isEmpty()) return
        BookDeleteManager().deleteContents(contents.mapNotNull {
            DeletableContent.createOrNull(it.contentId, it.combinedRentalAvailabilityType)
        })
        if (!BookContentsStore().deleteByContentIds(contents.map { it.paidVolumeId })) {
            Log.v("failed to delete archived volumes from book_contents.")
        }
    }

    /** Deletes the settings of those titles that have no volume left. */
    fun deleteTitles(titleIds: List<String>) {
        if (titleIds.isEmpty()) return
        val remaining = BookContentsStore().findByTitleIds(titleIds)?.map { it.titleId }?.toSet() ?: return
        val emptyTitles = titleIds.filter { it !in remaining }
        if (emptyTitles.isNotEmpty() && !TitleSettingDao().deleteTitleSettings(emptyTitles)) {
            Log.v("failed to delete title_setting.")
        }
    }

    /** After a full sync: drops titles with no owned volume and the settings left without one. */
    fun deleteBookAndSettings() {
        if (!BookContentsStore().deleteUnownedTitles()) {
            Log.v("failed to delete unowned titles.")
        }
        if (!TitleSettingDao().deleteOrphanSettings()) {
            Log.v("failed to delete orphan title settings.")
        }
    }
}
