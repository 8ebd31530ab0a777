/*
 * Applies the server's download list to the device by collecting content to delete and acting on
 * it in one batch. For each server entry it adds the entry's download ID, and also the download
 * source ID of the matching local record if there is one. Because the targets go into a set, equal
 * DeletableContent values are handled once before downloads are cancelled and contents deleted.
 */
package unnamed

import com.ixvano.android.danimeapp.book.download.BookDownloadManager2
import com.ixvano.android.danimeapp.book.download.DeletableContent

class DownloadListSynchronizer {

    /**
     * サーバから取得したデータをクライアントに反映する。
     *
     * @param serverDataList サーバ上のダウンロード状況。
     */
    fun synchronize(
        databaseList: List<BookRecord>,
        serverDataList: List<BookEntry>
    ) {
        val willDeleteBookSet = mutableSetOf<DeletableContent>()
        serverDataList.forEach loop@ { bookEntry ->
            val downloadId = bookEntry.downloadId
            if (downloadId != null) {
                // Here the content type comes from the server entry's data type, while below it
                // comes from the local record.
                val contentType = ContentType.fromType(bookEntry.contentDataType)
                willDeleteBookSet.add(DeletableContent.create(downloadId, contentType))
            }

            // デバイス内にDeleteContentが存在する場合は、合わせて削除
            val dbBookRecord = databaseList.find { it.contentId == bookEntry.contentId }
            if (dbBookRecord != null) {
                val dbDeleteBookId = dbBookRecord.getDownloadSourceId(bookEntry)
                if (dbDeleteBookId != null) {
                    val contentType = dbBookRecord.contentType
                    willDeleteBookSet.add(DeletableContent.create(dbDeleteBookId, contentType))
                }
            }
        }

        // まとめて削除する
        val willDeleteBookList = willDeleteBookSet.toList()
        // Downloads are cancelled by content ID first, then the contents are deleted. An empty
        // server list still makes both calls with empty lists.
        BookDownloadManager2.getInstance()
            .cancelDownloads(willDeleteBookList.map{ it.contentId })
        BookDeleteManager().deleteContents(willDeleteBookList)
    }
}
