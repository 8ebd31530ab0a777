/*
 * A display model for one electronic book volume, built by one of two factory methods from a
 * BookRecord or a BookVolume. Each factory derives composite statuses (purchase, read, download,
 * delivery, sale, previewability) from the raw fields. It then passes them to the constructor by
 * name. The query methods answer UI questions from those statuses: download state, expiry,
 * purchase, offline availability and ID matching. isAvailableOffline can also check local storage.
 * createDownloadRequest turns an eligible volume into a ContentSummary. resetDownloadStatus
 * deletes a downloaded volume. It moves the stored status to DELETING_DOWNLOAD and then to
 * NO_DOWNLOAD.
 */
package unnamed

import com.ixvano.android.danimeapp.book.download.DeletableContent
import com.ixvano.android.danimeapp.log.Log

class ContentInfo2(
    val contentId: String,
    val paidVolumeId: String,
    val seriesId: String?,
    val bookVolumeTitle: String,
    val titleName: String,
    val titleNameKana: String,
    val titleId: String,
    val volumeNumber: Int,
    val readDisplayStatus: ReadStatus,
    val purchaseState: PurchaseState,
    val purchaseDate: ContentMeta?,
    val downloadDisplayStatus: DownloadState,
    val readingProgress: PageLimit,
    val expirationDisplayStatus: ContentState,
    val imageUrl: BookContentsDetail?,
    val seriesSalesUrl: String,
    val volumeDetailSalesUrl: String,
    val lastReadDate: ContentMeta?,
    val descriptionLong: String,
    val previousContentId: String,
    val nextContentId: String,
    val deliveryDisplayStatus: DeliveryDisplayStatus,
    val combinedRentalAvailabilityType: ContentType?,
    val isPreviewable: Boolean,
    val saleDisplayStatus: SaleInfo,
    private val saleEndTime: ContentMeta,
    val lastReadDateAt: ContentMeta,
    val reservationDisplayStatus: ReservationStatus,
    val publicationDateDisplayStatus: PublicationDate
) {

    /**
     * コンテンツが利用不可か否か
     */
    fun isInaccessible(): Boolean {
        // Expiry is checked first. Either an expired rental or an UNAVAILABLE delivery status
        // makes the content inaccessible.
        return this.isExpired() || isUnavailable()
    }

    /**
     * コンテンツがダウンロード済みか否か
     */
    fun isDownloaded(): Boolean {
        return downloadDisplayStatus is DownloadState.Failed
    }

    /**
     * コンテンツがダウンロード中かどうか
     */
    fun isDownloadQueued(): Boolean {
        return downloadDisplayStatus is DownloadState.Completed
    }

    /**
     * コンテンツがダウンロード処理中かどうか
     */
    fun isDownloading(): Boolean {
        return downloadDisplayStatus is DownloadState.Downloading
    }

    /**
     * 電子書籍のDelivery配信状態が未公開かどうか
     */
    fun isUnavailable(): Boolean {
        return deliveryDisplayStatus == DeliveryDisplayStatus.UNAVAILABLE
    }

    /**
     * 電子書籍がレンタル商品で有効期限切れかどうか
     */
    fun isExpired(): Boolean {
        return expirationDisplayStatus == ContentState.Expired
    }

    /**
     * 電子書籍が購入済みかどうか
     */
    fun isPurchased(): Boolean {
        // Expiry overrides the purchase state. An expired rental whose purchaseState is anything
        // other than NOPURCHASE still reports false.
        if (isExpired()) return false

        return purchaseState != PurchaseState.NOPURCHASE
    }

    /**
     * コンテンツがオフライン状態において閲覧可能かどうかを返す
     * @return ローカルストレージに閲覧可能なコンテンツが存在する場合はtrue
     */
    fun isAvailableOffline(): Boolean {
        // Failed and Completed states answer true without touching storage, and Downloading
        // answers false. Only the None state falls back to probing local storage, chosen by
        // content type.
        return when (downloadDisplayStatus) {
            is DownloadState.Failed -> true
            is DownloadState.Completed -> true
            is DownloadState.Downloading -> false
            is DownloadState.None -> when (this.combinedRentalAvailabilityType) {
                // FIX and WEBTOON volumes are looked up through BookContentLoader, and REFLOW
                // volumes through EpubContentReader. Any other type, including a null type, counts
                // as not available offline.
                ContentType.FIX, ContentType.WEBTOON -> BookContentLoader(this.contentId).isDownloaded()
                ContentType.REFLOW -> {
                    if (EpubContentReader().hasContent(contentId)) {
                        true
                    } else false
                }
                else -> false
            }
        }
    }


    /**
     * IDごとによる一致確認
     *
     * @param contentId
     * @return true: 一致/false: 不一致
     */
    fun matchesContentId(contentId: String): Boolean {
        // Either identifier matches. A caller holding the paid volume ID or the content ID gets
        // true for the same volume.
        if (contentId == paidVolumeId) {
            return true
        } else if (contentId == this.contentId) {
            return true
        } else {
            return false
        }
    }

    fun createDownloadRequest(): ContentSummary? {
        // A null is returned when the volume is not purchased (expired rentals included) or has no
        // content type. It is also returned when it is already downloading. Otherwise the volume's
        // contentId and type form the request. combinedRentalAvailabilityType is a val, so the
        // null check here lets it pass as non-null below.
        return if (!this.isPurchased() || this.combinedRentalAvailabilityType == null) {
            Log.v("${this.contentId} is invalid content.")
            null
        } else if (this.isDownloading()) {
            Log.v("${this.contentId} is downloading content.")
            null
        } else {
            ContentSummary(
                this.contentId,
                this.combinedRentalAvailabilityType
            )
        }
    }

    /**
     * ダウンロード状態が持つエラーコード。空の場合はnull
     */
    fun downloadErrorCode(): String? {
        // States other than Failed give null. A Failed state whose error code is null or "" also
        // gives null, so callers only see a non-empty code.
        val errorCode = (downloadDisplayStatus as? DownloadState.Failed)?.errorCode
        return if (errorCode.isNullOrEmpty()) null else errorCode
    }

    companion object {
        /**
         * 電子書籍Infoデータモデルから画面表示専用クラスへ変換
         *
         * @param infoData 電子書籍Infoデータモデル
         * @return 画面表示専用クラス
         */
        fun fromInfoData(infoData: BookRecord): ContentInfo2 {
            // The screen-side contentId comes from readContentId, while infoData.contentId becomes
            // paidVolumeId. matchesContentId accepts either of the two.
            val contentId = infoData.readContentId
            val thumbnailUrl = infoData.thumbnailUrl
            val combinedImageUrl = BookContentsDetail(thumbnailUrl)
            val combinedPurchaseStatus = PurchaseState.from(
                infoData.purchaseHaveStatus, infoData.freeVolumePurchaseHaveStatus)

            val combinedReadStatus = ReadStatus.from(
                infoData.bookReadingCompleted,
                combinedPurchaseStatus
            )
            // This source has no download progress, so a fixed 0.0f is passed in the progress
            // position.
            val combinedDownloadStatus = DownloadState.create(
                combinedPurchaseStatus,
                infoData.downloadStatus,
                0.0f,
                infoData.downloadErrorCode
            )

            // displayFlag feeds both the delivery status here and readingProgress through
            // PageLimit in the constructor call below.
            val combinedRentalAvailabilityType = DeliveryDisplayStatus.from(infoData.displayFlag)
            val combinedRentalExpirationStatus = SaleInfo.of(
                combinedPurchaseStatus, infoData.saleState, ContentMeta(infoData.saleEndTime)
            )


            // Previewable only when nothing is purchased and the book is flagged NEW. A purchased
            // NEW book is not previewable.
            val isPreviewable = combinedPurchaseStatus == PurchaseState.NOPURCHASE &&
                    infoData.newBookState == NewBookState.NEW

            return ContentInfo2(
                contentId = contentId,
                paidVolumeId = infoData.contentId,
                seriesId = infoData.freeVolumeId,
                bookVolumeTitle = infoData.bookVolumeTitle,
                titleName = infoData.bookTitle,
                titleNameKana = infoData.bookTitleKana,
                titleId = infoData.titleId,
                volumeNumber = infoData.volumeNumber,
                readDisplayStatus = combinedReadStatus,
                purchaseState = combinedPurchaseStatus,
                purchaseDate = ContentMeta(infoData.purchaseDateAt),
                downloadDisplayStatus = combinedDownloadStatus,
                readingProgress = PageLimit(infoData.displayFlag),
                expirationDisplayStatus = infoData.availability,
                imageUrl = combinedImageUrl,
                seriesSalesUrl = infoData.seriesSalesUrl,
                volumeDetailSalesUrl = infoData.volumeDetailUrlVol,
                lastReadDate = ContentMeta(infoData.setPositionUpdateAt),
                descriptionLong = infoData.bookIntroductionTextLong,
                previousContentId = infoData.previousContentId,
                nextContentId = infoData.nextContentId,
                deliveryDisplayStatus = combinedRentalAvailabilityType,
                combinedRentalAvailabilityType = infoData.contentType,
                isPreviewable = isPreviewable,
                saleDisplayStatus = combinedRentalExpirationStatus,
                saleEndTime = ContentMeta(infoData.saleEndTime),
                lastReadDateAt = ContentMeta(infoData.lastReadUnixtime),
                reservationDisplayStatus = infoData.reservationState,
                publicationDateDisplayStatus = infoData.publishedAt
            )
        }

        /**
         * 電子書籍Volumeデータモデルから画面表示専用クラスへ変換
         *
         * @param infoData 電子書籍Volumeデータモデル
         * @return 画面表示専用クラス
         */
        fun fromDownloadData(infoData: BookVolume): ContentInfo2 {

            val combinedImageUrl = BookContentsDetail(
                infoData.thumbnailUrl
            )

            val combinedReadStatus = ReadStatus.from(
                infoData.readStatus,
                infoData.purchaseState
            )

            // The same factory is used as in fromInfoData, with rating and lastPosition taking the
            // third and fourth argument positions.
            val combinedDownloadStatus = DownloadState.create(
                infoData.purchaseState,
                infoData.downloadStatus,
                infoData.rating,
                infoData.lastPosition
            )

            // For this source, the delivery status is derived from endOfSalesFlag rather than a
            // display flag.
            val combinedRentalAvailabilityType = DeliveryDisplayStatus.from(infoData.endOfSalesFlag)

            val combinedRentalExpirationStatus = SaleInfo.of(
                infoData.purchaseState, infoData.saleState, infoData.saleEndTime
            )

            val isPreviewable = (infoData.purchaseState == PurchaseState.NOPURCHASE
                    && infoData.newBookState == NewBookState.NEW)

            return ContentInfo2(
                contentId = infoData.contentId,
                paidVolumeId = infoData.paidVolumeId,
                seriesId = infoData.bookId,
                bookVolumeTitle = infoData.bookVolumeTitle,
                titleName = infoData.titleName,
                titleNameKana = infoData.titleNameKana,
                titleId = infoData.titleId,
                volumeNumber = infoData.volumeNumber,
                readDisplayStatus = combinedReadStatus,
                purchaseState = infoData.purchaseState,
                purchaseDate = infoData.downloadedAt,
                readingProgress = infoData.progress,
                expirationDisplayStatus = infoData.expirationDisplayStatus,
                saleDisplayStatus = combinedRentalExpirationStatus,
                downloadDisplayStatus = combinedDownloadStatus,
                imageUrl = combinedImageUrl,
                seriesSalesUrl = infoData.seriesSalesUrl,
                volumeDetailSalesUrl = infoData.volumeDetailSalesUrl,
                lastReadDate = infoData.purchasedAt,
                descriptionLong = infoData.descriptionLong,
                previousContentId = infoData.previousContentId,
                nextContentId = infoData.nextContentId,
                deliveryDisplayStatus = combinedRentalAvailabilityType,
                combinedRentalAvailabilityType = infoData.rentalInfo,
                isPreviewable = isPreviewable,
                saleEndTime = infoData.saleEndTime,
                lastReadDateAt = infoData.lastReadDateAt,
                reservationDisplayStatus = infoData.reservationDisplayStatus,
                publicationDateDisplayStatus = infoData.publicationDateDisplayStatus
            )
        }

        /**
         * Runs three steps, each only if the previous one returned true. First it marks the
         * content DELETING_DOWNLOAD, then it deletes the files, then it marks it NO_DOWNLOAD with
         * an empty third argument. The result is true only when all three succeed.
         */
        fun resetDownloadStatus(deletableContent: DeletableContent): Boolean {
            val contentId = deletableContent.contentId
            val statusRepository = DownloadStatusRepository()
            val isUpdateDeleting = statusRepository.updateStatuses(
                listOf(contentId),
                DownloadStatus.DELETING_DOWNLOAD)

            val isDeleting = if (isUpdateDeleting) {
                BookDeleteManager().deleteContent(deletableContent)
            } else {
                false
            }

            val isUpdateNoDownloaded = if (isDeleting) {
                statusRepository.updateStatuses(
                    listOf(contentId),
                    DownloadStatus.NO_DOWNLOAD,
                    "")
            } else {
                false
            }

            // Only a successful deletion followed by a failed final status update is logged.
            // Earlier failures return false silently.
            if (isDeleting && !isUpdateNoDownloaded) {
                Log.v("updateDownloadStatus fail.")
            }
            return isUpdateNoDownloaded

        }
    }

    /** The last download of this volume failed: its series cell shows the retry mark. */
    fun isDownloadFailed(): Boolean = downloadDisplayStatus is DownloadState.Failed
}
