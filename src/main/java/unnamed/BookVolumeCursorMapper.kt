/*
 * Turns each row of a book-volume Cursor into a BookRecord by reading 42 named columns. Integer
 * status codes are converted through the converter objects of OwnershipState, ReadStatus2,
 * DownloadStatus, SalesFlag, NewBookState, SaleState, PreOrderState and ReservationState. A row is
 * kept only when every column it reads is non-null; a single null drops the whole row. Reading
 * starts wherever the cursor currently sits, and the cursor is neither reset nor closed here.
 */
package unnamed

import android.database.Cursor

import com.ixvano.android.danimeapp.log.Log

class BookVolumeCursorMapper(rawData: Cursor) {

    val cursor: Cursor = rawData

    /**
     * Rows are read in cursor order and each column is looked up by name. The first null value
     * continues to the next row, so a row whose download_error_code is NULL is left out even when
     * the other 41 columns all hold values.
     */
    fun readVolumes(): List<BookRecord> {
        val list = mutableListOf<BookRecord>()
        // getColumnIndexOrThrow throws when a column name is missing from the projection. That
        // failure, or one from a converter, lands in the catch, ends the loop and returns only the
        // records built before it.
        try {
            while (cursor.moveToNext()) {
                val purchaseStatusCode = cursor.getNullableInt("purchase_have_status") ?: continue

                // The free_volume_* columns feed the freeVolume* fields of BookRecord.
                val paidPurchaseStatusCode = cursor.getNullableInt("free_volume_purchase_have_status") ?: continue

                val readStatusCode = cursor.getNullableInt("book_reading_completed") ?: continue

                val downloadStatusCode = cursor.getNullableInt("download_status") ?: continue

                val paidDownloadStatusCode = cursor.getNullableInt("free_volume_download_status") ?: continue

                val downloadErrorCode = cursor.getNullableString("download_error_code") ?: continue

                val paidDownloadErrorCode = cursor.getNullableString("free_volume_download_error_code") ?: continue

                // book_volume_count and episode_count are passed on as volumeNumber and
                // episodeNumber.
                val bookVolumeCount = cursor.getNullableInt("book_volume_count") ?: continue

                val episodeCount = cursor.getNullableInt("episode_count") ?: continue

                val contentId = cursor.getNullableString("content_id") ?: continue

                val freeVolumeId = cursor.getNullableString("free_volume_id") ?: continue

                val titleId = cursor.getNullableString("title_id") ?: continue

                val freeVolumeTitleId = cursor.getNullableString("free_volume_title_id") ?: continue

                val bookTitle = cursor.getNullableString("book_title") ?: continue

                // The kana column is stored as bookTitleKana in the record.
                val kana = cursor.getNullableString("book_title_kana") ?: continue

                val bookVolumeTitle = cursor.getNullableString("book_volume_title") ?: continue

                val episodeName = cursor.getNullableString("episode_name") ?: continue

                val thumbnailUrl = cursor.getNullableString("thumbnail_url") ?: continue

                val thumbnailPath = cursor.getNullableString("book_thumbnail_filepath") ?: continue

                // This timestamp is stored in bookSetting, not in a field named after the column.
                val readStatusUpdateAt = cursor.getNullableString("book_reading_completed_update_at") ?: continue

                val readPositionDocument = cursor.getNullableString("set_position") ?: continue

                val readPositionDocumentUpdateAt = cursor.getNullableString("set_position_update_at") ?: continue

                // progress is read as an Int and stored in displayFlag.
                val readPositionPercent = cursor.getNullableInt("progress") ?: continue

                val purchaseDate = cursor.getNullableString("purchase_date_at") ?: continue

                val availableDate = cursor.getNullableString("display_limit_at") ?: continue

                val freeExpireDate = cursor.getNullableString("free_volume_end_time") ?: continue

                val overviewShort = cursor.getNullableString("book_introduction_text_short") ?: continue

                val overviewLong = cursor.getNullableString("book_introduction_text_long") ?: continue

                val nextVolumeContentId = cursor.getNullableString("next_content_id") ?: continue

                val previousVolumeContentId = cursor.getNullableString("previous_content_id") ?: continue

                val bookType = cursor.getNullableString("content_data_type") ?: continue

                // volume_detail_url_content becomes seriesSalesUrl, while volume_detail_url_vol
                // keeps its matching name volumeDetailUrlVol.
                val readerUrlBookContent = cursor.getNullableString("volume_detail_url_content") ?: continue

                val readerUrlBookVolume = cursor.getNullableString("volume_detail_url_vol") ?: continue

                val saleStatusCode = cursor.getNullableInt("end_of_sales_flag") ?: continue

                // is_new and is_sale are integer codes that become newBookState and saleState,
                // paired with the end_time and sale_end_time strings read next to them.
                val isPromotion = cursor.getNullableInt("is_new") ?: continue

                val promotionExpireAt = cursor.getNullableString("end_time") ?: continue

                val isFeatured = cursor.getNullableInt("is_sale") ?: continue

                val featuredExpireAt = cursor.getNullableString("sale_end_time") ?: continue

                // last_read_unixtime is read as a String, not a number, and is passed through
                // unchanged.
                val lastReadUnixtime = cursor.getNullableString("last_read_unixtime") ?: continue

                val isPreOrder = cursor.getNullableInt("pre_ordering") ?: continue

                val isReserved = cursor.getNullableInt("book_reserved") ?: continue

                val publishedDate = cursor.getNullableString("published_date") ?: continue

                // Each integer code becomes a typed state through that type's converter.fromValue,
                // and the String columns are copied into the record as read.
                list.add(
                    BookRecord(
                        contentId = contentId,
                        freeVolumeId = freeVolumeId,
                        titleId = titleId,
                        freeVolumeTitleId = freeVolumeTitleId,
                        bookTitle = bookTitle,
                        bookTitleKana = kana,
                        bookVolumeTitle = bookVolumeTitle,
                        volumeNumber = bookVolumeCount,
                        episodeName = episodeName,
                        episodeNumber = episodeCount,
                        thumbnailUrl = thumbnailUrl,
                        bookThumbnailFilePath = thumbnailPath,
                        purchaseHaveStatus = OwnershipState.converter.fromValue(purchaseStatusCode),
                        freeVolumePurchaseHaveStatus = OwnershipState.converter.fromValue(paidPurchaseStatusCode),
                        bookReadingCompleted = ReadStatus2.converter.fromValue(readStatusCode),
                        bookSetting = readStatusUpdateAt,
                        setPosition = readPositionDocument,
                        setPositionUpdateAt = readPositionDocumentUpdateAt,
                        displayFlag = readPositionPercent,
                        purchaseDateAt = purchaseDate,
                        displayLimitAt = availableDate,
                        freeVolumeEndTime = freeExpireDate,
                        bookIntroductionTextShort = overviewShort,
                        bookIntroductionTextLong = overviewLong,
                        downloadStatus = DownloadStatus.converter.fromValue(downloadStatusCode),
                        freeVolumeDownloadStatus = DownloadStatus.converter.fromValue(paidDownloadStatusCode),
                        downloadErrorCode = downloadErrorCode,
                        freeVolumeDownloadErrorCode = paidDownloadErrorCode,
                        nextContentId = nextVolumeContentId,
                        previousContentId = previousVolumeContentId,
                        contentDataType = bookType,
                        seriesSalesUrl = readerUrlBookContent,
                        volumeDetailUrlVol = readerUrlBookVolume,
                        endOfSalesFlag = SalesFlag.converter.fromValue(saleStatusCode),
                        newBookState = NewBookState.converter.fromValue(isPromotion),
                        endTime = promotionExpireAt,
                        saleState = SaleState.converter.fromValue(isFeatured),
                        saleEndTime = featuredExpireAt,
                        lastReadUnixtime = lastReadUnixtime,
                        preOrdering = PreOrderState.converter.fromValue(isPreOrder),
                        bookReserved = ReservationState.converter.fromValue(isReserved),
                        publishedDate = publishedDate
                    )
                )
            }
        } catch (e: Exception) {
            // The exception is only logged at verbose level, so callers get a shorter list rather
            // than an error.
            Log.v("failed db get $e")
        }
        return list
    }

    /**
     * Returns null for an SQL NULL so the caller can skip the row; without the isNull check a NULL
     * could not be told apart from a stored value.
     */
    fun Cursor.getNullableInt(columnName: String): Int? {
        val columnIndex = getColumnIndexOrThrow(columnName)
        return if (isNull(columnIndex)) null else getInt(columnIndex)
    }

    /**
     * Same lookup as getNullableInt, giving the column's text or null.
     */
    fun Cursor.getNullableString(columnName: String): String? {
        val columnIndex = getColumnIndexOrThrow(columnName)
        return if (isNull(columnIndex)) null else getString(columnIndex)
    }
}
