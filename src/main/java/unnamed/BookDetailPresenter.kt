/*
 * Builds the state of a volume detail modal from a book found in the shared BookLibrary. Callers
 * create it with an initial info object and then call refresh with a content ID. refresh converts
 * the stored book into ContentInfo2 and spreads its fields across the top-level info and its
 * BookInfo, VolumeDetail and AuthorInfo parts, after the previous and next content IDs have gone
 * through the weakly held StringTransformer.
 */
package unnamed

import com.ixvano.android.danimeapp.book.library.BookLibrary
import java.lang.ref.WeakReference

/**
 * 巻詳細モーダルの表示内容を作成するクラス
 */
class BookDetailPresenter(
    bookVolumeDetailModalInfo: BookVolumeDetailModalInfo,
    delegate: StringTransformer
) {

    /**
     * Replaced only by refresh, so until a matching book is found it keeps the object passed to
     * the constructor.
     */
    var info = bookVolumeDetailModalInfo
        private set

    /**
     * Held weakly so the presenter does not keep the transformer alive; once it has been
     * collected, both transformed IDs become null.
     */
    private val delegate  = WeakReference(delegate)

    private fun buildState(contentInfo: ContentInfo2): StringPair {
        return StringPair(
            delegate.get()?.transform(contentInfo.previousContentId), delegate.get()?.transform(contentInfo.nextContentId)
        )
    }

    /**
     * コンテンツIDから巻詳細モーダルの表示に必要な情報を読み込む
     */
    fun refresh(contentId: String) {
        // If the library instance, its information or the book is missing, refresh returns without
        // touching info.
        val book = BookLibrary.getInstance()?.libraryInformation?.findBook(contentId) ?: run {
            return
        }
        val contentInfo = ContentInfo2.fromDownloadData(book)
        // The same transformed pair goes into both the top-level info and VolumeDetail.
        val transformedPair = buildState(contentInfo)

        info = BookVolumeDetailModalInfo(
            contentInfo.contentId,
            transformedPair,
            contentInfo.purchaseState,
            contentInfo.downloadDisplayStatus,
            contentInfo.isPreviewable,
            contentInfo.saleDisplayStatus,
            contentInfo.expirationDisplayStatus,
            contentInfo.reservationDisplayStatus,
            BookInfo(
                contentInfo.bookVolumeTitle,
                contentInfo.downloadDisplayStatus,
                contentInfo.expirationDisplayStatus,
                contentInfo.readDisplayStatus,
                contentInfo.saleDisplayStatus

            ),
            VolumeDetail(
                contentInfo.paidVolumeId,
                contentInfo.imageUrl,
                contentInfo.readingProgress,
                transformedPair,
                contentInfo.volumeDetailSalesUrl,
                contentInfo.descriptionLong,
                contentInfo.downloadDisplayStatus,
                contentInfo.expirationDisplayStatus,
                contentInfo.purchaseState,
                contentInfo.deliveryDisplayStatus,
                contentInfo.reservationDisplayStatus,
                contentInfo.publicationDateDisplayStatus
            ),
            AuthorInfo(
                contentInfo.seriesSalesUrl,
                contentInfo.downloadDisplayStatus,
                contentInfo.readDisplayStatus,
                contentInfo.purchaseState
            )
        )
    }

}
